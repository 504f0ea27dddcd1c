package com.galvano.platform.account.core;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.idp.google.JoypleGoogleService;

/**
 * Stateless facade. Every call is passed straight to the JoypleGoogleService singleton.
 */
public class JoypleGooglePlayGame {

    /**
     * Private so that getInstance() is the only way to get an instance.
     */
    private JoypleGooglePlayGame() {
    }

    public static JoypleGooglePlayGame getInstance() {
        return JoypleGooglePlayGameHolder.instance;
    }

    /**
     * 구글 플레이게임 사용중 여부 조회 .
     */
    public boolean isPlayGmaeLoginIn() {
        return JoypleGoogleService.getInstance().isPlayGmaeLoginIn();
    }

    /**
     * 자동 로그인 처리 .
     *
     * @param activity 시작 액티비티.
     * @param callback 처리 콜백 .
     */
    public void autoLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Set before auto login and never reset in this class, so the flag stays set on the shared
        // service for later calls.
        JoypleGoogleService.getInstance().setIgnoreGoogleUpdate(true);
        JoypleGoogleService.getInstance().playGameAutoLogin(activity, callback);
    }

    /**
     * 플레이게임 로그인 .
     *
     * @param callback 처리 콜백 .
     */
    public void logIn(Activity activity, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().playGameLogIn(activity, callback);
    }

    /**
     * 플레이게임 로그아웃 .
     *
     * @param callback 처리 콜백 .
     */
    public void logOut(Activity activity, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().playGameLogOut(activity, callback);
    }

    /**
     * 업적 리스트 요청 .
     *
     * @param callback 처리 콜백 .
     */
    public void showAchievements(Activity activity, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().showAchievements(activity, callback);
    }

    /**
     * 리더보드 리스트 요청 .
     *
     * @param scoreLeaderBoardId 리더보드 아이디 .
     * @param callback           콜백 .
     */
    public void showLeaderBoardById(Activity activity, String scoreLeaderBoardId, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().showLeaderBoardById(activity, scoreLeaderBoardId, callback);
    }


    /**
     * 업적 정보 업데이트 .
     *
     * @param achievementId 업적 아이디 .
     * @param value         업데이트 정보 .
     * @param callback      콜백 .
     */
    public void reportProgress(Activity activity, String achievementId, double value, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().reportProgress(activity, achievementId, value, callback);
    }

    /**
     * score 업데이트 .
     *
     * @param score                  점수 .
     * @param leaderBoardGooglePlayId 리더보드 아이디 .
     */
    public void submitScore(Activity activity, long score, String leaderBoardGooglePlayId) {
        // Takes no callback, so the caller gets no success or failure for the submitted score.
        JoypleGoogleService.getInstance().submitScore(activity, score, leaderBoardGooglePlayId);
    }

    /**
     * 비디오 녹화.
     */
    public void videoRecording(Activity activity, IJoypleResultCallback<Void> callback) {
        JoypleGoogleService.getInstance().videoRecording(activity, callback);
    }

    /**
     * Holder idiom: the instance is created lazily on first access.
     */
    private static final class JoypleGooglePlayGameHolder {
        public static final JoypleGooglePlayGame instance = new JoypleGooglePlayGame();
    }
}
