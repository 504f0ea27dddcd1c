package com.galvano.platform.common.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvano.platform.common.CommonTestBase;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.permission.ui.PermissionActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest extends CommonTestBase {

    private final AtomicReference<PermissionStatus> status = new AtomicReference<>();
    private final IPermissionCallback callback = (permissionStatus, permissions, exception) -> status.set(permissionStatus);

    @Test
    public void grantedRequestReachesTheCallback() {
        JoyplePermissionHelper.RequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE, callback);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(PermissionStatus.USER_ALLOWED, status.get());
    }

    @Test
    public void detailScreenCloseReachesTheCallback() {
        JoyplePermissionHelper.ShowDetailPermissionView(activity, Manifest.permission.READ_EXTERNAL_STORAGE, false, callback);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started.intent).setup().get();
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertEquals(PermissionStatus.DETAIL_VIEW_CLOSE, status.get());
    }

    @Test
    public void snackbarThatTimesOutReportsDismissed() {
        JoyplePermissionHelper.ShowPermissionSnack(activity, Manifest.permission.READ_EXTERNAL_STORAGE, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, status.get());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, status.get());
    }
}
