package com.galvano.platform.common.webview;

import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void closingTheWebviewAnswersCloseView() {
        final AtomicReference<JoypleResult<JoypleWebViewInfo>> closed = new AtomicReference<>();
        Joyple.Common.ShowWebview(game.host, false, game.server.url() + "/common/notice/page/1", closed::set);

        JoypleWebViewActivity webview = open(JoypleWebViewActivity.class, startedForResult(game.host).intent);
        webview.findViewById(JR.id("webview_close_iv")).performClick();
        assertTrue(webview.isFinishing());

        deliver(game.host, webview);
        assertEquals(JoypleWebViewInfo.eWebViewEvent.CLOSE_VIEW, await(closed).getContent().getEvent());
        assertNull(closed.get().getContent().getData());
    }
}
