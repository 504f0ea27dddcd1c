package com.galvano.platform.ue4;

import android.app.Activity;

/**
 * Set by the game's activity (the engine's GameActivity) before it calls any plugin. Every plugin
 * runs its UI work on this activity and hands it to the SDK.
 */
public class JoypleConfig {

    public static Activity UEGameActivity;
}
