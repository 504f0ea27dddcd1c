// Stand-in for Play Games v1 VideosClient (com.google.android.gms.games.VideosClient): the capture
// overlay is a Play Games screen, named by its intent.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient {

    VideosClient() {
    }

    public Task<Intent> getCaptureOverlayIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_VIDEO_OVERLAY"));
    }
}
