package com.galvano.platform.common.utils;

import android.view.View;

import java.util.regex.Pattern;

public class JoypleUtil {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * 6 to 20 characters without spaces, with at least one letter and one digit.
     */
    private static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])\\S{6,20}$");

    /**
     * Used both as a log prefix ("[Name] message") and as a log tag.
     */
    public static String GetClassTagName(Class<?> clazz) {
        return "[" + clazz.getSimpleName() + "] ";
    }

    /**
     * Applies the given system UI flags plus immersive full screen, which hides the navigation and
     * status bars until the user swipes them in.
     */
    public static void hideSoftHomeKey(View decorView, int uiOption) {
        int flags = uiOption
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
    }

    public static boolean isValidateEmailAddress(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isValidatePassword(String password) {
        return password != null && PASSWORD_PATTERN.matcher(password).matches();
    }
}
