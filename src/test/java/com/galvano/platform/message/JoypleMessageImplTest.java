package com.galvano.platform.message;

import static com.galvano.platform.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.ue4.Engine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class JoypleMessageImplTest {

    @Test
    public void registeredTokenAndUpdatedStatusComeBackFromTheServer() {
        TestGame game = Engine.start(false);
        try {
            AtomicReference<JoypleResult<Void>> registered = new AtomicReference<>();
            Joyple.Message.RequestRegisterPushToken(game.host, "reg-1", "ch-1", registered::set);
            assertTrue(await(registered).isSuccess());
            assertEquals("reg-1", Joyple.Message.GetRegistrationID().getRegistrationId());

            AtomicReference<JoypleResult<PushStatus>> status = new AtomicReference<>();
            Joyple.Message.RequestPushStatus(status::set);
            assertEquals("reg-1", await(status).getContent().getRegistrationId());
            assertTrue(status.get().getContent().isEnablePush());

            AtomicReference<JoypleResult<Void>> updated = new AtomicReference<>();
            Joyple.Message.RequestUpdatePushStatus(new PushStatus(false, true), updated::set);
            assertTrue(await(updated).isSuccess());
            status.set(null);
            Joyple.Message.RequestPushStatus(status::set);
            assertFalse(await(status).getContent().isEnablePush());
            assertTrue(status.get().getContent().isEnableNightPush());

            AtomicReference<JoypleResult<Void>> unregistered = new AtomicReference<>();
            Joyple.Message.RequestUnregisterPushToken(unregistered::set);
            assertTrue(await(unregistered).isSuccess());
            status.set(null);
            Joyple.Message.RequestPushStatus(status::set);
            assertEquals(-601, await(status).getErrorCode());
        } finally {
            game.stop();
        }
    }

    @Test
    public void localPushFiresWithItsTextAndACancelledOneDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setAutoSchedule(true);

        Joyple.Message.SendLocalPush(context, 7, false, 60, "Potion", "Your potion is ready");
        Joyple.Message.SendLocalPush(context, 8, false, 60, "Sword", "Your sword is ready");
        Joyple.Message.CancelLocalPush(context, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Potion", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your potion is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(manager).getNotification(8));
    }
}
