// Stand-in for Play Games v1 AchievementsClient (com.google.android.gms.games.AchievementsClient).
// The game's achievements (on the real service, set up in the Play Console) are declared with
// defineAchievement; their progress is kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {

    /** Achievement id -> {type, current steps, total steps}. */
    private static final Map<String, int[]> sAchievements = new LinkedHashMap<>();

    AchievementsClient() {
    }

    /**
     * The console's part: declares an achievement of the given type, with no progress
     * (totalSteps only counts for incremental ones).
     */
    public static void defineAchievement(String achievementId, int type, int totalSteps) {
        sAchievements.put(achievementId, new int[]{type, 0, type == Achievement.TYPE_INCREMENTAL ? totalSteps : 1});
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, int[]> achievement : sAchievements.entrySet()) {
            achievements.add(new StandInAchievement(achievement.getKey(), achievement.getValue().clone()));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public void setSteps(String achievementId, int numSteps) {
        sAchievements.get(achievementId)[1] = numSteps;
    }

    public void unlock(String achievementId) {
        int[] achievement = sAchievements.get(achievementId);
        achievement[1] = achievement[2];
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private static final class StandInAchievement implements Achievement {
        private final String mId;
        private final int[] mValues;

        StandInAchievement(String id, int[] values) {
            mId = id;
            mValues = values;
        }

        @Override
        public String getAchievementId() {
            return mId;
        }

        @Override
        public int getType() {
            return mValues[0];
        }

        @Override
        public int getState() {
            return mValues[1] >= mValues[2] ? STATE_UNLOCKED : STATE_REVEALED;
        }

        @Override
        public int getCurrentSteps() {
            return mValues[1];
        }

        @Override
        public int getTotalSteps() {
            return mValues[2];
        }
    }
}
