/*
 * Tests the permission helper's three entry points (a direct request, the detail screen and the
 * snackbar) and checks which PermissionStatus each one reports through a shared callback. Each
 * test starts a fresh game on the Google market and stops it afterwards. Each outcome is produced
 * by handing results back to the host activity: onRequestPermissionsResult stands in for the
 * system dialog, the started PermissionActivity is opened, clicked and delivered back, and the
 * main looper's clock is advanced for the snackbar's timeout. The callback stores only the last
 * status, and the assertions read it after each step.
 */
package com.galvano.platform.common.permission;

import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.permission.snackbar.Snackbar;
import com.galvano.platform.common.permission.ui.PermissionActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Holds the last status the helper reported. It stays null until the callback fires, which
     * lets the snackbar test check that nothing was reported early.
     */
    private final AtomicReference<PermissionStatus> status = new AtomicReference<>();
    /**
     * The permissions and exception arguments are ignored, so the tests tell outcomes apart only
     * by status.
     */
    private final IPermissionCallback callback = (permissionStatus, permissions, exception) -> status.set(permissionStatus);

    @Test
    public void grantedRequestReachesTheCallback() {
        // The helper asks the host activity for the permission. Robolectric's shadow records that
        // request, so the test can read it back and answer it.
        JoyplePermissionHelper.RequestPermission(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, callback);

        // The recorded request supplies the requestCode, which must be echoed back to the host for
        // the helper to match the answer to this request.
        ShadowActivity.PermissionsRequest request = shadowOf(game.host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Answering with GRANTED for the single requested permission is enough to make the
        // callback report USER_ALLOWED.
        game.host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(PermissionStatus.USER_ALLOWED, status.get());
    }

    @Test
    public void settingsThatGrantOnlyOneOfTwoPermissionsLeaveTheRequestDenied() {
        String[] both = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        JoyplePermissionHelper.RequestPermission(game.host, both, callback);
        ShadowActivity.PermissionsRequest request = shadowOf(game.host).getLastRequestedPermission();
        // With both permissions denied, the helper starts the detail screen for a result instead
        // of reporting right away.
        game.host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // the detail screen explains both, then sends the player to the app's settings
        PermissionActivity screen = open(PermissionActivity.class, startedForResult(game.host).intent);
        // Next is clicked twice, matching the two denied permissions, before the screen's result
        // is delivered to the host.
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        deliver(game.host, screen);
        // Delivering the detail screen's result makes the helper start the app's settings page for
        // a result. The test then answers that page.
        ShadowActivity.IntentForResult settings = startedForResult(game.host);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());

        // Only one of the two permissions becomes granted. Coming back from settings with
        // RESULT_CANCELED therefore still leaves the request short of the full set, and the
        // callback reports USER_DENIED_DONT_ASK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(game.host).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(PermissionStatus.USER_DENIED_DONT_ASK, status.get());
    }

    @Test
    public void detailScreenCloseReachesTheCallback() {
        // The detail screen is opened directly, with no permission request before it.
        JoyplePermissionHelper.ShowDetailPermissionView(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, false, callback);

        PermissionActivity screen = open(PermissionActivity.class, startedForResult(game.host).intent);
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        // A single Next click followed by delivery is enough for the callback to report
        // DETAIL_VIEW_CLOSE.
        deliver(game.host, screen);

        assertEquals(PermissionStatus.DETAIL_VIEW_CLOSE, status.get());
    }

    @Test
    public void snackbarThatTimesOutReportsDismissed() {
        JoyplePermissionHelper.ShowPermissionSnack(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, callback);
        // idle() runs only the tasks that are already due. The snackbar is on screen but its
        // timeout has not passed, so the status must still be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, status.get());

        // a press that a parent takes over (cancel) does not hold the timer
        Snackbar bar = find(game.host.getWindow().getDecorView());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));

        // Moving the looper clock forward three seconds runs the snackbar's delayed dismissal. The
        // status becomes SNACKBAR_DISMISSED only if the DOWN/CANCEL pair above did not hold the
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, status.get());
    }

    /**
     * Searches the view tree depth-first, children in index order, and returns the first Snackbar
     * it meets. It returns null when the tree has none, so a missing bar shows up later as a
     * NullPointerException at the touch dispatch.
     */
    private static Snackbar find(View root) {
        if (root instanceof Snackbar)
            return (Snackbar) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Snackbar found = find(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
