package com.galvano.platform.common.permission;

import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.permission.ui.PermissionActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private final AtomicReference<PermissionStatus> status = new AtomicReference<>();
    private final IPermissionCallback callback = (permissionStatus, permissions, exception) -> status.set(permissionStatus);

    @Test
    public void grantedRequestReachesTheCallback() {
        JoyplePermissionHelper.RequestPermission(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, callback);

        ShadowActivity.PermissionsRequest request = shadowOf(game.host).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        game.host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(PermissionStatus.USER_ALLOWED, status.get());
    }

    @Test
    public void detailScreenCloseReachesTheCallback() {
        JoyplePermissionHelper.ShowDetailPermissionView(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, false, callback);

        PermissionActivity screen = open(PermissionActivity.class, startedForResult(game.host).intent);
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        deliver(game.host, screen);

        assertEquals(PermissionStatus.DETAIL_VIEW_CLOSE, status.get());
    }

    @Test
    public void snackbarThatTimesOutReportsDismissed() {
        JoyplePermissionHelper.ShowPermissionSnack(game.host, Manifest.permission.READ_EXTERNAL_STORAGE, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, status.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, status.get());
    }
}
