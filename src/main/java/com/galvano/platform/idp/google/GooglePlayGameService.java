/*
 * Wraps a Google sign-in client configured for Play Games and the Games API clients built from its
 * account. Interactive logIn and silent autoLogin both end in handleGoogleSignInAccount. It stores
 * mGoogleAccount, starts a background player lookup and records in shared preferences that Play
 * Games is allowed. A non-null mGoogleAccount is the signed-in state that the achievement,
 * leaderboard and video methods check first. Their UI flows launch Games intents through
 * ActivityResultHelper and map results to 0 success, -501 cancel, -520 failed sign-in (which also
 * logs out) and -500 otherwise.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayGameService {
    private static String TAG = JoypleUtil.GetClassTagName(GooglePlayGameService.class);

    /**
     * A distinct request code per screen lets ActivityResultHelper route each launched activity's
     * result to the listener registered with it.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN = 9002;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT = 9003;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD = 9004;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING = 9005;

    /**
     * Created by init with the default games sign-in options. logIn and autoLogin dereference it,
     * so init must have been called first.
     */
    private GoogleSignInClient mPlayGameSignInClient;

    /**
     * Non-null only between a successful sign-in and logOut or init. isSignedIn, getIdToken,
     * getUserId and every Games client call read it.
     */
    private GoogleSignInAccount mGoogleAccount;
    /**
     * Filled in asynchronously after sign-in once the current player loads; init resets it to
     * null.
     */
    private Player mPlayer;

    /**
     * Turns a finished sign-in task into stored state and one callback result. getResult throws
     * ApiException for a failed task, so the lines after it run only with a real account.
     */
    private void handleGoogleSignInAccount(final Activity activity, Task<GoogleSignInAccount> task, final IJoypleResultCallback<Void> callback) {
        try {
            JoypleLogger.d(TAG + "Google Play Game SignIn Success!!");

            mGoogleAccount = task.getResult(ApiException.class);

            // Games popups are attached to this activity's decor view.
            Games.getGamesClient(activity, mGoogleAccount).setViewForPopups(activity.getWindow().getDecorView());

            // The player lookup does not hold up the callback: success is reported before mPlayer
            // is set, and a failed lookup leaves mPlayer as it was.
            Games.getPlayersClient(activity, mGoogleAccount).getCurrentPlayer().
                    addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player player) {
                            mPlayer = player;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        }
                    });

            // This flag lets the next autoLogin try a silent sign-in; logOut clears it.
            JoypleSharedPreferenceManager.setAllowedPlayGames(activity, true);

            if (callback != null)
                callback.onResult(JoypleResult.GetSuccessResult());
        } catch (ApiException e) {
            // Any status other than cancellation is reported as -500, with the status code
            // embedded in the message.
            int failCode = -500;
            String message = "Google Play Game Auth Error (" + e.getStatusCode() + ")";

            JoypleLogger.d(TAG + "Google Play Game SignInResult : failed code = " + e.getStatusCode());

            // The sign-in cancellation status is reported as -501, the same code the UI flows use
            // when the user cancels.
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                failCode = -501;
                message = "User canceled log in.";
            }
            callback.onResult(JoypleResult.GetFailResult(failCode, message));
        }
    }

    /**
     * Applies a 0–100 progress value to one achievement taken from the loaded map. Returns true
     * only when a setSteps or unlock request was sent. An unknown id, a value below 100 on a
     * standard achievement, or any thrown exception gives false.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean setAchievementValue(@NonNull Activity activity, @NonNull String achId, double pValue, Map<String, Achievement> map) {
        JoypleLogger.d(TAG + "Achievement id = %s, progress = %.2f", achId, pValue);

        if (!isSignedIn()) {
            JoypleLogger.e(TAG + "setAchievementValue() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return false;
        }

        Achievement achievement = map.get(achId);

        if (achievement != null) {
            JoypleLogger.d(TAG + "Achievement state " + achievement.getState());

            try {
                // Incremental achievements scale the percentage to steps. For example, pValue 50
                // with 8 total steps gives round(0.5 × 8) = 4.
                if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                    int curSteps = achievement.getCurrentSteps();
                    int totalSteps = achievement.getTotalSteps();
                    int result = (int) Math.round(pValue / 100 * totalSteps);

                    // Rounding must not complete an achievement below 100 percent. For example,
                    // pValue 99.9 with 10 total steps gives round(9.99) = 10, which equals the
                    // total, so result drops to 9. curSteps is only logged.
                    if (pValue < 100 && totalSteps == result) {
                        JoypleLogger.d(TAG + "Achievement progress = %.2f, totalSteps = %d, result = %d", pValue, totalSteps, result);
                        result--;
                    }
                    JoypleLogger.d(TAG + "Achievement curSteps = %d, totalSteps = %d, result = %d", curSteps, totalSteps, result);

                    Games.getAchievementsClient(activity, mGoogleAccount).setSteps(achId, result);
                    return true;
                } else {
                    // Standard achievements have no partial state: below 100 nothing is sent and
                    // false is returned, while 100 or more unlocks.
                    if (pValue < 100) {
                        JoypleLogger.d(TAG + "Progress " + pValue + "not enough to unlock");
                    } else {
                        JoypleLogger.d(TAG + "progress " + pValue + "interpreted as UNLOCK");
                        Games.getAchievementsClient(activity, mGoogleAccount).unlock(achId);
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return false;
    }


    /**
     * Attempts a silent sign-in only if an earlier sign-in marked Play Games as allowed and no
     * logOut has cleared it since. Otherwise it fails with -500 without contacting Google.
     */
    public void autoLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        if (!JoypleSharedPreferenceManager.getAllowedPlayGames(activity)) {
            callback.onResult(JoypleResult.GetFailResult(-500,
                    "Google Play Game service does not allow automatic login! "));
            return;
        }

        mPlayGameSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                handleGoogleSignInAccount(activity, task, callback);
            }
        });
    }

    public String getIdToken() {
        if (mGoogleAccount != null)
            return mGoogleAccount.getIdToken();
        return "";
    }

    public String getUserId() {
        if (mGoogleAccount != null)
            return mGoogleAccount.getId();
        return "";
    }

    /**
     * Creates the client only once, but resets the account and player on each call. Calling init
     * again therefore drops the local signed-in state without signing the client out.
     */
    public void init(Activity activity) {
        if (mPlayGameSignInClient == null)
            mPlayGameSignInClient = GoogleSignIn.getClient(activity,
                    GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        mGoogleAccount = null;
        mPlayer = null;
    }

    public boolean isSignedIn() {
        return mGoogleAccount != null;
    }

    /**
     * Opens the interactive sign-in screen. The returned intent is turned into a task and handled
     * like a silent sign-in, whatever resultCode is.
     */
    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback) {

        Intent signInIntent = mPlayGameSignInClient.getSignInIntent();

        ActivityResultHelper.startActivityForResult(activity
                , REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN
                , signInIntent
                , new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        handleGoogleSignInAccount(activity, task, callback);
                    }
                });
    }

    /**
     * The preference is cleared through the main context held by JoypleGameInfoManager, because no
     * activity is passed in. The callback may be null.
     */
    public void logOut(final IJoypleResultCallback<Void> callback) {

        JoypleSharedPreferenceManager.setAllowedPlayGames(JoypleGameInfoManager.GetInstance().getMainContext(), false);

        if (mPlayGameSignInClient != null)
            mPlayGameSignInClient.signOut();

        // Cleared even when the client is null, so isSignedIn turns false at once without waiting
        // for the sign-out task.
        mGoogleAccount = null;

        if (callback != null)
            callback.onResult(JoypleResult.GetSuccessResult());
    }

    /**
     * Loads the player's achievements (false lets cached data be used), indexes them by id and
     * applies the progress. The callback fires once with either the outcome or the load error.
     */
    public void reportProgress(final Activity activity, final String achId, final double pValue, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "reportProgress() achId = %s, pValue = %.2f", achId, pValue);

        if (!isSignedIn()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        Games.getAchievementsClient(activity, mGoogleAccount)
                .load(false)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> annotatedData) {
                        Map<String, Achievement> map = new HashMap<>();

                        // Keyed by achievement id; if an id repeats, the later entry replaces the
                        // earlier one.
                        for (Achievement achievement : annotatedData.get())
                            map.put(achievement.getAchievementId(), achievement);


                        if (setAchievementValue(activity, achId, pValue, map)) {
                            callback.onResult(JoypleResult.GetSuccessResult());
                        } else {
                            callback.onResult(JoypleResult.GetFailResult(-500, "reportProgress error"));
                        }
                        // Released only after setAchievementValue has finished reading the
                        // Achievement objects taken from the buffer.
                        annotatedData.get().release();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JoypleLogger.d(TAG + " Failed : " + e.getMessage());

                        callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    }
                });
    }

    /**
     * Fetches the achievements screen intent and then launches it. The callback fires once, either
     * with the activity result or with the intent lookup error.
     */
    public void showAchievements(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "showAchievements()");

        if (!isSignedIn()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        try {
            Games.getAchievementsClient(activity, mGoogleAccount).getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {

                            ActivityResultHelper.startActivityForResult(activity
                                    , REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT
                                    , intent
                                    , new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data) {

                                            if (resultCode == Activity.RESULT_OK) {
                                                callback.onResult(JoypleResult.GetSuccessResult());
                                            } else {
                                                // Unlike the leaderboard and video flows, the
                                                // message here keeps the result code even when the
                                                // user cancels.
                                                String message = "Google Play Game showAchievements Error (" + resultCode + ")";
                                                int failCode = -500;
                                                if (resultCode == Activity.RESULT_CANCELED) {
                                                    failCode = -501;
                                                }

                                                // A failed Games sign-in also clears the local
                                                // session through logOut, and the caller gets -520
                                                // so it can sign in again.
                                                if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
                                                    failCode = -520;
                                                    GooglePlayGameService.this.logOut(null);
                                                }

                                                callback.onResult(JoypleResult.GetFailResult(failCode, message));
                                            }
                                        }

                                    });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            JoypleLogger.d(TAG + "Failed : " + e.getMessage());
                            callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "showLeaderBoardById()  leaderboard ID : %s", leaderBoardId);

        if (!isSignedIn()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        Task<Intent> intentTask = null;

        // TextUtils.isEmpty treats null the same as "", so either opens the list of all
        // leaderboards; any other id opens that single board.
        if (TextUtils.isEmpty(leaderBoardId)) {
            intentTask = Games.getLeaderboardsClient(activity, mGoogleAccount).getAllLeaderboardsIntent();
        } else {
            intentTask = Games.getLeaderboardsClient(activity, mGoogleAccount).getLeaderboardIntent(leaderBoardId);
        }

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {

                ActivityResultHelper.startActivityForResult(activity
                        , REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD
                        , intent
                        , new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {


                                if (resultCode == Activity.RESULT_OK) {
                                    callback.onResult(JoypleResult.GetSuccessResult());
                                } else {
                                    String message = "Google Play Game showLeaderBoardById Error (" + resultCode + ")";
                                    int failCode = -500;
                                    if (resultCode == Activity.RESULT_CANCELED) {
                                        failCode = -501;
                                        message = "User canceled";
                                    }

                                    if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
                                        failCode = -520;
                                        GooglePlayGameService.this.logOut(null);
                                    }
                                    callback.onResult(JoypleResult.GetFailResult(failCode, message));
                                }
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
            }
        });
    }

    // Leader Board 요청
    public void submitScore(final Activity activity, final long score, final String leaderBoardId) {
        // Sends the score without a callback. When not signed in, it only logs an error.
        JoypleLogger.d(TAG + "submitScore()  score : %d, leaderBoardID : %s", score, leaderBoardId);

        if (!isSignedIn()) {
            JoypleLogger.e(TAG + "submitScore() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return;
        }

        // The returned submission task is not observed, so a rejected score is not reported
        // anywhere.
        Games.getLeaderboardsClient(activity, mGoogleAccount).submitScore(leaderBoardId, score);
    }

    /**
     * Opens the screen-capture overlay and reports its activity result with the same code mapping
     * as the achievement and leaderboard screens.
     */
    public void videoRecording(final Activity activity, final IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "videoRecording()");

        if (!isSignedIn()) {
            callback.onResult(JoypleResult.GetFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE_SERVICE"));
            return;
        }

        Games.getVideosClient(activity, mGoogleAccount).getCaptureOverlayIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        ActivityResultHelper.startActivityForResult(activity
                                , REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING
                                , intent
                                , new ActivityResultHelper.ActivityResultListener() {
                                    @Override
                                    public void onActivityResult(int resultCode, Intent data) {

                                        if (resultCode == Activity.RESULT_OK) {
                                            callback.onResult(JoypleResult.GetSuccessResult());
                                        } else {
                                            String message = "Google Play Game showAchievements Error (" + resultCode + ")";
                                            int failCode = -500;
                                            if (resultCode == Activity.RESULT_CANCELED) {
                                                failCode = -501;
                                                message = "User canceled";
                                            }

                                            if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
                                                failCode = -520;
                                                GooglePlayGameService.this.logOut(null);
                                            }

                                            callback.onResult(JoypleResult.GetFailResult(failCode, message));
                                        }
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                        callback.onResult(JoypleResult.GetFailResult(-500, e.getMessage()));
                    }
                });
    }
}
