/*
 * Wraps Google Sign-In and reports each outcome to a callback. The first autoLogin or logIn call
 * builds a GoogleSignInClient from the GOOGLE auth provider settings and keeps it for later calls.
 * Both entry points pass their sign-in Task to one shared handler: autoLogin uses a silent
 * sign-in, and logIn runs the interactive sign-in intent through JoypleProxyActivity. That handler
 * stores the signed-in account and maps failures to -500 or -501 results. getIdToken and getUserId
 * read the stored account and return an empty string until a sign-in has succeeded.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleSignService
{
    private static String TAG = JoypleUtil.GetClassTagName(GoogleSignService.class);
    private static final int REQUEST_CODE_GOOGLE_SIGNIN_ID_TOKEN = 9001;
    /**
     * Null until the first autoLogin or logIn builds it successfully; after that it is reused, and
     * logOut does nothing while it is still null.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Written only by handleGoogleSignInAccount on a successful sign-in; the ID token and user id
     * getters read it.
     */
    private GoogleSignInAccount mGoogleAccount;

    /**
     * Fails with -500 when the GOOGLE provider is not configured or its id is empty. Otherwise the
     * options request an ID token for that web client id plus the email address.
     */
    private JoypleResult<GoogleSignInClient> getGoogleSignInClient(final Activity activity)
    {
        final IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
        if (authInfo == null)
        {
            return JoypleResult.GetFailResult(-500, "Google authorization setting error.");
        }

        String webClientId = authInfo.getAuthProviderId();
        if (TextUtils.isEmpty(webClientId))
        {
            return JoypleResult.GetFailResult(-500, "Google authorization setting error.(webClientId is null)");
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build();

        return JoypleResult.GetSuccessResult(GoogleSignIn.getClient(activity, gso));
    }

    /**
     * getResult(ApiException.class) throws the task's ApiException on failure, so the catch builds
     * the fail result. Cancellation becomes -501 "User canceled log in."; any other status becomes
     * -500 with the code in the text, e.g. status 7 gives "Google Auth Error (7)".
     */
    private void handleGoogleSignInAccount(Task<GoogleSignInAccount> task, IJoypleResultCallback<Void> callback)
    {
        try
        {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            // Signed in successfully.
            mGoogleAccount = account;
            JoypleLogger.d(TAG + "Google SignIn Success!!");
            callback.onResult(JoypleResult.GetSuccessResult());
        }
        catch (ApiException e)
        {
            JoypleLogger.d(TAG + "Google SignInResult : failed code = " + e.getStatusCode());
            int errCode = -500;
            String errMsg = "Google Auth Error (" + e.getStatusCode() + ")";

            //로그인 취소일 경우 예외처리
            if(e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
            {
                errCode = -501;
                errMsg = "User canceled log in.";
            }

            callback.onResult(JoypleResult.GetFailResult(errCode, errMsg));
        }
    }

    public void init()
    {
    }

    /**
     * Silent sign-in reuses an earlier grant without showing UI; its completion goes through the
     * same handler as the interactive login.
     */
    public void autoLogin(final Activity activity, final IJoypleResultCallback<Void> callback)
    {
        if(mGoogleSignInClient == null)
        {
            JoypleResult<GoogleSignInClient> result = getGoogleSignInClient(activity);
            if (!result.isSuccess())
            {
                callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                return;
            }

            mGoogleSignInClient = result.getContent();
        }

        mGoogleSignInClient.silentSignIn()
            .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
            {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task)
                {
                    handleGoogleSignInAccount(task, callback);
                }
            });
    }

    public String getIdToken()
    {
        if(mGoogleAccount != null)
        {
            return mGoogleAccount.getIdToken();
        }

        return "";
    }

    public String getUserId()
    {
        if(mGoogleAccount != null)
        {
            return mGoogleAccount.getId();
        }

        return "";
    }

    /**
     * Shows the interactive account chooser; the client is built here too if autoLogin has not
     * already created it.
     */
    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback)
    {
        if(mGoogleSignInClient == null)
        {
            JoypleResult<GoogleSignInClient> result = getGoogleSignInClient(activity);
            if (!result.isSuccess())
            {
                callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                return;
            }

            mGoogleSignInClient = result.getContent();
        }

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The ResultReceiver is bound to a main-looper Handler, so onReceiveResult, and therefore
        // the caller's callback, runs on the main thread.
        JoypleProxyActivity.RunJoypleActivity
        (
            activity,
            signInIntent,
            new ResultReceiver(new Handler(Looper.getMainLooper()))
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // resultCode is not checked. The proxy hands back the result extras as a
                    // Bundle, and they are rewrapped in an Intent because
                    // getSignedInAccountFromIntent reads an Intent; success or failure is decided
                    // from those extras alone.
                    Intent data = new Intent();
                    data.putExtras(resultData);
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleGoogleSignInAccount(task, callback);
                }
            }
        );
    }

    /**
     * The signOut Task is started but not awaited, and no result is reported.
     */
    public void logOut()
    {
        if(mGoogleSignInClient != null)
        {
            mGoogleSignInClient.signOut();
        }
    }
}
