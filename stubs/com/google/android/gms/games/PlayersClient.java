// Stand-in for Play Games v1 PlayersClient (com.google.android.gms.games.PlayersClient): it answers
// with a current player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player() {
        });
    }
}
