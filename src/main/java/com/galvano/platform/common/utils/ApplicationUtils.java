package com.galvano.platform.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public class ApplicationUtils {

    /**
     * Base64 of the SHA-1 digest of the app's first signing certificate (the form Facebook asks
     * for), or an empty string when it cannot be read.
     */
    public static String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True when the Google sign-in library is on the class path.
     */
    public static boolean existsGoogleLib() {
        try {
            Class.forName("com.google.android.gms.auth.api.signin.GoogleSignIn");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
