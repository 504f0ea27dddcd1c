package com.galvano.platform.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.CommonTestBase;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest extends CommonTestBase {

    @Test
    public void closingTheWebviewAnswersCloseView() {
        final AtomicReference<JoypleResult<JoypleWebViewInfo>> closed = new AtomicReference<>();
        Joyple.Common.ShowWebview(activity, false, server.url() + "/common/notice/page/1", closed::set);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        JoypleWebViewActivity webview = Robolectric.buildActivity(JoypleWebViewActivity.class, started.intent).setup().get();
        webview.findViewById(JR.id("webview_close_iv")).performClick();
        assertTrue(webview.isFinishing());

        shadowOf(activity).receiveResult(started.intent, shadowOf(webview).getResultCode(), shadowOf(webview).getResultIntent());
        waitUntil(() -> closed.get() != null);
        assertEquals(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW, closed.get().getContent().getEvent());
        assertNull(closed.get().getContent().getData());
    }
}
