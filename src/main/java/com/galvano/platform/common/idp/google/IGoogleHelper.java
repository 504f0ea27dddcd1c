/*
 * Declares the Google sign-in and Play Games operations behind one interface: setup, Google and
 * Play Games login and auto-login, Play Games logout, achievements, leaderboards and video
 * recording, plus getters for the signed-in user's id token and user id. Most calls that finish
 * later report through an IJoypleResultCallback with no value.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.core.IJoypleResultCallback;

/**
 * The Google sign-in and Play Games implementation, shipped as a separate library and loaded by
 * name by JoypleGoogleService.
 */
public interface IGoogleHelper {

    void expires();

    String getIdToken();

    String getUserId();

    void googleAutoLogin(Activity activity, IJoypleResultCallback<Void> callback);

    void goolgeLogIn(Activity activity, IJoypleResultCallback<Void> callback);

    void init(Activity activity, boolean ignoreGoogleUpdate, IJoypleResultCallback<Void> callback);

    boolean isPlayGmaeLoginIn();

    void playGameAutoLogin(Activity activity, IJoypleResultCallback<Void> callback);

    void playGameLogIn(Activity activity, IJoypleResultCallback<Void> callback);

    /**
     * Unlike the login calls, logout takes no activity, only the callback.
     */
    void playGameLogOut(IJoypleResultCallback<Void> callback);

    void reportProgress(Activity activity, String achId, double pValue, IJoypleResultCallback<Void> callback);

    void showAchievements(Activity activity, IJoypleResultCallback<Void> callback);

    void showLeaderBoardById(Activity activity, String leaderBoardId, IJoypleResultCallback<Void> callback);

    /**
     * The only Play Games call here with no callback, so the caller learns nothing about whether
     * the score was sent.
     */
    void submitScore(Activity activity, long score, String leaderBoardId);

    void videoRecording(Activity activity, IJoypleResultCallback<Void> callback);
}
