// Stand-in for Play Games v1 GamesActivityResultCodes (com.google.android.gms.games): result codes
// of the Play Games screens.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_SIGN_IN_FAILED = 10002;

    private GamesActivityResultCodes() {
    }
}
