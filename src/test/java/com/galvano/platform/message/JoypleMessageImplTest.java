/*
 * Tests push messaging: token registration, push status, sending a message, unregistering, and
 * local notifications scheduled through the alarm manager. The first test starts the game through
 * Engine without a login, logs in partway through, and stops the game in a finally block because
 * the class has no @After. The second test needs no game at all: Robolectric's alarm
 * auto-scheduling and the main looper's clock make the scheduled notifications fire.
 */
package com.galvano.platform.message;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.call;
import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.ue4.Engine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class JoypleMessageImplTest {

    /**
     * Fetches the current push status and unwraps its content. It is used after each change to see
     * what the server has kept.
     */
    private static PushStatus status() {
        return answer(Joyple.Message::RequestPushStatus).getContent();
    }

    @Test
    public void tokenIsRegisteredForTheUserAfterLoginAndMessagesFollowItsStatus() {
        TestGame game = Engine.start(false);
        try {
            // A successful registration keeps "reg-1" locally, where GetRegistrationID sees it,
            // and on the server, where the push status reports it.
            assertTrue(call(cb -> Joyple.Message.RequestRegisterPushToken(game.host, "reg-1", "ch-1", cb)).isSuccess());
            assertEquals("reg-1", Joyple.Message.GetRegistrationID().getRegistrationId());
            assertEquals("reg-1", status().getRegistrationId());
            // a token the server refuses is not kept
            assertEquals(-600, call(cb -> Joyple.Message.RequestRegisterPushToken(game.host, "", "ch-1", cb)).getErrorCode());
            // The registration ID is unchanged after the empty token was refused with -600.
            assertEquals("reg-1", Joyple.Message.GetRegistrationID().getRegistrationId());

            // The login's profile request registers the kept token again, now with the user's key.
            game.loginAsGuest();
            String userKey = Joyple.User.GetLocalUser().getUserKey();
            // The send is retried until it succeeds, because the test has no other signal that the
            // login's re-registration has reached the server.
            waitUntil(() -> call(cb -> Joyple.Message.RequestSendMessage(userKey, "ch-1", "hi", cb)).isSuccess());

            // In this call the first flag turns push off and the second leaves night push on, as
            // the status read back confirms. After this, sending to the user fails with -602.
            assertTrue(call(cb -> Joyple.Message.RequestUpdatePushStatus(new PushStatus(false, true), cb)).isSuccess());
            PushStatus updated = status();
            assertFalse(updated.isEnablePush());
            assertTrue(updated.isEnableNightPush());
            assertEquals(-602, call(cb -> Joyple.Message.RequestSendMessage(userKey, "ch-1", "hi", cb)).getErrorCode());

            // Unregistering clears the local registration ID to null. After that, the status
            // request itself fails with -601.
            assertTrue(call(Joyple.Message::RequestUnregisterPushToken).isSuccess());
            assertNull(Joyple.Message.GetRegistrationID());
            assertEquals(-601, answer(Joyple.Message::RequestPushStatus).getErrorCode());
        } finally {
            game.stop();
        }
    }

    @Test
    public void localPushFiresWithItsTextAndIconsAndCancelledOnesDoNot() {
        Context context = RuntimeEnvironment.getApplication();
        // With auto-scheduling on, alarms fire as soon as the looper clock passes their trigger
        // time.
        ShadowAlarmManager.setAutoSchedule(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both names are looked up as drawable resources. The small icon must match the first
        // name's resource ID, and the large icon must exist.
        Joyple.Message.SetNotificationIconStyle(context, "btn_galvano_permission_page", "img_galvano_permission_readphone");
        // The delay of 60 is in seconds, which is why the clock is moved forward 61 seconds below.
        // Notification IDs 7 and 8 are the keys that are later read back from the notification
        // manager.
        Joyple.Message.SendLocalPush(context, 7, false, 60, "Potion", "Your potion is ready");
        Joyple.Message.SendLocalPush(context, 8, false, 60, "Sword", "Your sword is ready");
        // ID 8 is cancelled before its alarm fires, so no notification 8 is ever posted.
        Joyple.Message.CancelLocalPush(context, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Potion", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your potion is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getResources().getIdentifier("btn_galvano_permission_page", "drawable", context.getPackageName()),
                shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertNull(shadowOf(manager).getNotification(8));

        Joyple.Message.SendLocalPush(context, 9, false, 60, "Shield", "Your shield is ready");
        // Cancelling all pending local pushes before the clock moves on means ID 9 never appears.
        Joyple.Message.CancelAlllocalPush(context);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(manager).getNotification(9));
    }
}
