/*
 * Tests that an alarm broadcast starts OBBDownloaderService only while the main OBB file is absent
 * from the app's OBB folder. The test delivers the alarm, checks which service was started, and
 * runs that service to see that it stops itself without creating the file. It then creates the
 * file and checks that a second alarm starts no service.
 */
package com.galvano.blessmobileglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A device has shared storage, where the app's OBB folder lives; Robolectric starts without one. */
    @Before
    public void mountStorage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private File mainFile() {
        return new File(app.getObbDir(), "main." + OBBData.xAPKS[0].mFileVersion + "." + app.getPackageName() + ".obb");
    }

    private void deliverAlarm() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Runs the main looper so the receiver handles the broadcast before the test checks for
        // started services.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmStartsTheDownloadOnlyWhileTheMainFileIsMissingAndItEndsAtTheLicenceRefusal() throws Exception {
        mainFile().delete();
        deliverAlarm();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());

        // Starts the service with the intent the alarm produced, using flags 0 and start id 1.
        OBBDownloaderService service = Robolectric.buildService(OBBDownloaderService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(mainFile().exists());

        // Creates the OBB folder first, because createNewFile fails when the parent folder is
        // missing.
        mainFile().getParentFile().mkdirs();
        assertTrue(mainFile().createNewFile());
        deliverAlarm();
        // A null result means the second alarm started no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
