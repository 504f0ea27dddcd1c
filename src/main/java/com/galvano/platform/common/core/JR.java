package com.galvano.platform.common.core;

import android.content.Context;

import com.galvano.platform.common.JoypleGameInfoManager;

/**
 * Finds resources by name in the application's package, so no R constants are needed.
 * The context is the one JoypleGameInfoManager keeps from initialize; before that every lookup
 * returns 0.
 */
public class JR {

    public static int id(String name) {
        return getIdentifier(name, "id");
    }

    public static int layout(String name) {
        return getIdentifier(name, "layout");
    }

    public static int drawable(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int anim(String name) {
        return getIdentifier(name, "anim");
    }

    public static int color(String name) {
        return getIdentifier(name, "color");
    }

    /**
     * Returns the ARGB value of the named colour resource rather than its id.
     */
    public static int colorData(String name) {
        Context context = JoypleGameInfoManager.GetInstance().getMainContext();
        if (context == null) {
            return 0;
        }
        return context.getResources().getColor(color(name), null);
    }

    private static int getIdentifier(String name, String type) {
        Context context = JoypleGameInfoManager.GetInstance().getMainContext();
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
