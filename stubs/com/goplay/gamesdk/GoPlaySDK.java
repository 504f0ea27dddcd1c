// Stand-in for VTC's GoPlay SDK entry point (com.goplay.gamesdk), which no registry serves. Its
// login dialog asks for the GoPlay user id and signs in exactly that player, nothing more.
package com.goplay.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.goplay.gamesdk.models.GoPlaySession;

import java.util.UUID;

public final class GoPlaySDK {

    public interface LoginListener {
        void onSuccess(GoPlaySession session);

        void onCancel();

        void onError(String message);
    }

    private GoPlaySDK() {
    }

    public static void init(Activity activity, String clientId, String clientSecret) {
    }

    public static void login(final Activity activity, final LoginListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText userIdText = new EditText(activity);
                userIdText.setInputType(InputType.TYPE_CLASS_NUMBER);
                userIdText.setHint("GoPlay user id");

                new AlertDialog.Builder(activity)
                        .setTitle("GoPlay")
                        .setView(userIdText)
                        .setCancelable(false)
                        .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                long userId;
                                try {
                                    userId = Long.parseLong(userIdText.getText().toString().trim());
                                } catch (NumberFormatException e) {
                                    listener.onError("Invalid GoPlay user id");
                                    return;
                                }
                                listener.onSuccess(new GoPlaySession(userId, "goplay-" + userId + "-" + UUID.randomUUID()));
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onCancel();
                            }
                        })
                        .show();
            }
        });
    }

    public static void logout() {
    }
}
