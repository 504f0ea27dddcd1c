package com.galvano.platform.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Shows a local push when its alarm fires: the item name as title, the message as text, and the
 * icons set by SetNotificationIconStyle (the app's icon when none is set). Declared in the
 * manifest, so it also runs when the game is not.
 */
public class JoypleLocalPushReceiver extends BroadcastReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLocalPushReceiver.class);

    static final String CHANNEL_ID = "joyple_local_push";
    static final String EXTRA_ID = "id";
    static final String EXTRA_ITEM_NAME = "item_name";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_SMALL_ICON = "small_icon";
    static final String EXTRA_LARGE_ICON = "large_icon";

    /**
     * The alarm's intent for one id. Extras do not take part in matching, so the same id always
     * finds the same PendingIntent (to replace or cancel it).
     */
    static Intent createIntent(Context context, int id) {
        return new Intent(context, JoypleLocalPushReceiver.class)
                .putExtra(EXTRA_ID, id);
    }

    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(EXTRA_ID, 0);
        String itemName = intent.getStringExtra(EXTRA_ITEM_NAME);
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        JoypleLogger.d(TAG + "onReceive ( id : %d, itemName : %s )", id, itemName);

        createNotificationChannel(context);
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);

        int smallIcon = findIcon(context, intent.getStringExtra(EXTRA_SMALL_ICON));
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : context.getApplicationInfo().icon)
                .setContentTitle(itemName)
                .setContentText(message)
                .setAutoCancel(true);

        int largeIcon = findIcon(context, intent.getStringExtra(EXTRA_LARGE_ICON));
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        JoypleMessageImpl.removeLocalPushId(context, id);
    }

    /**
     * A drawable or mipmap of the game by name; 0 when there is none.
     */
    private static int findIcon(Context context, String name) {
        if (TextUtils.isEmpty(name))
            return 0;

        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0)
            resId = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        return resId;
    }
}
