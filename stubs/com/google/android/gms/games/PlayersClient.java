// Stand-in for Play Games v1 PlayersClient (com.google.android.gms.games.PlayersClient): the current
// player is the one whose account the client was made for.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final String mPlayerId;

    PlayersClient(String playerId) {
        mPlayerId = playerId;
    }

    public Task<Player> getCurrentPlayer() {
        final String playerId = mPlayerId;
        return Tasks.forResult((Player) new Player() {
            @Override
            public String getPlayerId() {
                return playerId;
            }
        });
    }
}
