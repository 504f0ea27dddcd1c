// Stand-in for Play Games v1 LeaderboardsClient (com.google.android.gms.games.LeaderboardsClient):
// each player's best score per leaderboard is kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    private static final Map<String, Long> sBestScores = new HashMap<>();

    private final String mPlayerId;

    LeaderboardsClient(String playerId) {
        mPlayerId = playerId;
    }

    /**
     * The console's part: the player's best score on a leaderboard, or null when none was sent.
     */
    public static Long bestScore(String playerId, String leaderboardId) {
        return sBestScores.get(playerId + "/" + leaderboardId);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES"));
    }

    public void submitScore(String leaderboardId, long score) {
        String key = mPlayerId + "/" + leaderboardId;
        Long best = sBestScores.get(key);
        if (best == null || score > best) {
            sBestScores.put(key, score);
        }
    }
}
