// Stand-in for Play Games v1 GamesClient (com.google.android.gms.games.GamesClient): popups have no
// view to anchor to here, so setting one only completes.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {

    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
