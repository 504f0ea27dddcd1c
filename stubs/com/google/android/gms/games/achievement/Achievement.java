// Stand-in for Play Games v1 Achievement (com.google.android.gms.games.achievement.Achievement).
package com.google.android.gms.games.achievement;

/**
 * Unlike the real Play Games Achievement, this declares only five getters and no STATE_HIDDEN.
 */
public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();
}
