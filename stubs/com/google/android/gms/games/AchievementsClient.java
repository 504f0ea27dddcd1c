// Stand-in for Play Games v1 AchievementsClient (com.google.android.gms.games.AchievementsClient).
// The game's achievements (on the real service, set up in the Play Console) are declared with
// defineAchievement; each player's progress is kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {

    private static final Map<String, int[]> sDefinitions = new LinkedHashMap<>();
    private static final Map<String, Map<String, Integer>> sSteps = new HashMap<>();

    private final String mPlayerId;

    AchievementsClient(String playerId) {
        mPlayerId = playerId;
    }

    /**
     * The console's part: declares an achievement of the given type (totalSteps only counts for
     * incremental ones). Declaring again forgets every player's progress.
     */
    public static synchronized void defineAchievement(String achievementId, int type, int totalSteps) {
        sDefinitions.put(achievementId, new int[]{type, type == Achievement.TYPE_INCREMENTAL ? totalSteps : 1});
        sSteps.clear();
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> achievements = new ArrayList<>();
        synchronized (AchievementsClient.class) {
            for (Map.Entry<String, int[]> definition : sDefinitions.entrySet()) {
                int[] typeAndTotal = definition.getValue();
                achievements.add(new StandInAchievement(definition.getKey(), typeAndTotal[0], steps(definition.getKey()), typeAndTotal[1]));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    /**
     * Steps only grow and stop at the total, as on the service.
     */
    public void setSteps(String achievementId, int numSteps) {
        synchronized (AchievementsClient.class) {
            int[] definition = sDefinitions.get(achievementId);
            if (definition == null || definition[0] != Achievement.TYPE_INCREMENTAL) {
                return;
            }
            playerSteps().put(achievementId, Math.max(steps(achievementId), Math.min(numSteps, definition[1])));
        }
    }

    public void unlock(String achievementId) {
        synchronized (AchievementsClient.class) {
            int[] definition = sDefinitions.get(achievementId);
            if (definition != null) {
                playerSteps().put(achievementId, definition[1]);
            }
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    private Map<String, Integer> playerSteps() {
        Map<String, Integer> steps = sSteps.get(mPlayerId);
        if (steps == null) {
            steps = new HashMap<>();
            sSteps.put(mPlayerId, steps);
        }
        return steps;
    }

    private int steps(String achievementId) {
        Integer steps = playerSteps().get(achievementId);
        return steps == null ? 0 : steps;
    }

    private static final class StandInAchievement implements Achievement {
        private final String mId;
        private final int mType;
        private final int mCurrentSteps;
        private final int mTotalSteps;

        StandInAchievement(String id, int type, int currentSteps, int totalSteps) {
            mId = id;
            mType = type;
            mCurrentSteps = currentSteps;
            mTotalSteps = totalSteps;
        }

        @Override
        public String getAchievementId() {
            return mId;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public int getState() {
            return mCurrentSteps >= mTotalSteps ? STATE_UNLOCKED : STATE_REVEALED;
        }

        @Override
        public int getCurrentSteps() {
            return mCurrentSteps;
        }

        @Override
        public int getTotalSteps() {
            return mTotalSteps;
        }
    }
}
