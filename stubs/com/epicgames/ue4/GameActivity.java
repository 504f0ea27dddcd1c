// Stand-in for the UE4 engine's activity, com.epicgames.ue4.GameActivity, which the engine build
// provides (with its native side in the game's library). Here it is a plain Activity whose
// nativeJoypleSendMessage prints each message it receives from the SDK and keeps it in RECEIVED,
// which tests and the start example read.
package com.epicgames.ue4;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameActivity extends Activity {

    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    public static void nativeJoypleSendMessage(String message) {
        System.out.println("[engine] " + message);
        RECEIVED.add(message);
    }
}
