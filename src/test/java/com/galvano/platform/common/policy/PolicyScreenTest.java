/*
 * Tests the policy agreement screen as a game sees it. ShowPolicyUI starts the screen for a result
 * through the test game's proxy activity. The test ticks rows and presses agree, then delivers the
 * screen's result back to the proxy, which completes the callback with each policy and its
 * agreement flag. openScreen must run before closeScreen in a test, because closeScreen waits for
 * the value that openScreen's callback stores in the shared field.
 */
package com.galvano.platform.common.policy;

import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyScreenTest {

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
    public void agreeButtonWaitsForTheRequiredTapsAndReturnsTheChoices() {
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        JoyplePolicyActivity screen = openScreen();
        LinearLayout rows = screen.findViewById(JR.id("joyple_policy_content"));
        View agree = screen.findViewById(JR.id("joyple_policy_agree_btn"));

        // Agree stays unclickable after only the first row is ticked and becomes clickable after
        // the second. The third row is never ticked, and the result lists it as false.
        rows.getChildAt(0).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertFalse(agree.isClickable());
        rows.getChildAt(1).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertTrue(agree.isClickable());
        agree.performClick();

        List<Boolean> choices = new ArrayList<>();
        // The choices are collected in list order, so the expected [true, true, false] also fixes
        // the order in which the screen returns its policies.
        for (JoyplePolicyInfo info : closeScreen(screen))
            choices.add(info.isAgreePolicy());
        assertEquals(Arrays.asList(true, true, false), choices);
    }

    /**
     * Receives the result that ShowPolicyUI's callback passes on. It is empty until closeScreen
     * delivers the screen's result to the proxy.
     */
    private final AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> shown = new AtomicReference<>();

    /** ShowPolicyUI: the proxy starts the policy screen for a result (and relays it back in closeScreen). */
    private JoyplePolicyActivity openScreen() {
        Joyple.Common.ShowPolicyUI(game.host, shown::set);
        return open(JoyplePolicyActivity.class, startedForResult(game.openProxy()).intent);
    }

    private List<JoyplePolicyInfo> closeScreen(JoyplePolicyActivity screen) {
        // The result goes to the proxy, not to the host, because the proxy is the activity that
        // started the screen for a result.
        deliver(game.proxy, screen);
        return await(shown).getContent();
    }
}
