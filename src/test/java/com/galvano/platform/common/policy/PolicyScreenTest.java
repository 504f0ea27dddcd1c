package com.galvano.platform.common.policy;

import static com.galvano.platform.TestGame.answer;
import static com.galvano.platform.TestGame.await;
import static com.galvano.platform.TestGame.deliver;
import static com.galvano.platform.TestGame.open;
import static com.galvano.platform.TestGame.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CommonRoutes;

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
    public void policyAgreedOnTheScreenIsStoredAndThenReported() {
        Joyple.Common.SetNewPolicyUi(true);
        try {
            agreeOnTheScreen();
        } finally {
            Joyple.Common.SetNewPolicyUi(false);
            JoypleSession.restoreSessionByTokenInfo(null, null);
        }
    }

    private void agreeOnTheScreen() {
        JoypleSession.restoreSessionByTokenInfo("access-policy", "refresh-policy");

        JoypleResult<JoypleCheckUserPolicyResult> before = answer(cb -> Joyple.Common.CheckUserPolicy(game.host, cb));
        assertFalse(before.getContent().isAgreedRequirePolicy());

        JoyplePolicyActivity screen = openScreen();
        screen.findViewById(JR.id("joyple_policy_all_agree_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.isFinishing());

        List<JoyplePolicyInfo> agreed = closeScreen(screen);
        assertEquals(3, agreed.size());
        for (JoyplePolicyInfo info : agreed)
            assertTrue(info.isAgreePolicy());

        JoypleResult<Void> updated = answer(cb -> Joyple.Common.UpdateUserPolicy(game.host, agreed, cb));
        assertTrue(updated.toString(), updated.isSuccess());
        assertEquals(Boolean.TRUE, CommonRoutes.agreements("access-policy").get("SERVICE"));
        JoypleResult<JoypleCheckUserPolicyResult> after = answer(cb -> Joyple.Common.CheckUserPolicy(game.host, cb));
        assertTrue(after.getContent().isAgreedRequirePolicy());
    }

    @Test
    public void agreeButtonWaitsForTheRequiredTapsAndReturnsTheChoices() {
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);
        JoyplePolicyActivity screen = openScreen();
        LinearLayout rows = screen.findViewById(JR.id("joyple_policy_content"));
        View agree = screen.findViewById(JR.id("joyple_policy_agree_btn"));

        rows.getChildAt(0).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertFalse(agree.isClickable());
        rows.getChildAt(1).findViewById(JR.id("joyple_policy_checkBox")).performClick();
        assertTrue(agree.isClickable());
        agree.performClick();

        List<Boolean> choices = new ArrayList<>();
        for (JoyplePolicyInfo info : closeScreen(screen))
            choices.add(info.isAgreePolicy());
        assertEquals(Arrays.asList(true, true, false), choices);
    }

    private final AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> shown = new AtomicReference<>();

    /** ShowPolicyUI: the proxy starts the policy screen for a result (and relays it back in closeScreen). */
    private JoyplePolicyActivity openScreen() {
        Joyple.Common.ShowPolicyUI(game.host, shown::set);
        return open(JoyplePolicyActivity.class, startedForResult(game.openProxy()).intent);
    }

    private List<JoyplePolicyInfo> closeScreen(JoyplePolicyActivity screen) {
        deliver(game.proxy, screen);
        return await(shown).getContent();
    }
}
