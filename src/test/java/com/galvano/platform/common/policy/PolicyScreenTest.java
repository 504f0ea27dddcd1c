package com.galvano.platform.common.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.CommonTestBase;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class PolicyScreenTest extends CommonTestBase {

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

        JoypleResult<JoypleCheckUserPolicyResult> before = call(cb -> Joyple.Common.CheckUserPolicy(activity, cb));
        assertFalse(before.getContent().isAgreedRequirePolicy());

        JoyplePolicyActivity screen = openScreen();
        screen.findViewById(JR.id("joyple_policy_all_agree_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.isFinishing());

        List<JoyplePolicyInfo> agreed = closeScreen(screen);
        assertEquals(3, agreed.size());
        for (JoyplePolicyInfo info : agreed)
            assertTrue(info.isAgreePolicy());

        JoypleResult<Void> updated = call(cb -> Joyple.Common.UpdateUserPolicy(activity, agreed, cb));
        assertTrue(updated.toString(), updated.isSuccess());
        assertEquals(Boolean.TRUE, CommonRoutes.agreements("access-policy").get("SERVICE"));
        JoypleResult<JoypleCheckUserPolicyResult> after = call(cb -> Joyple.Common.CheckUserPolicy(activity, cb));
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
    private JoypleProxyActivity proxy;
    private ShadowActivity.IntentForResult screenIntent;

    /** ShowPolicyUI: the proxy starts the policy screen for a result (and relays it back in closeScreen). */
    private JoyplePolicyActivity openScreen() {
        Joyple.Common.ShowPolicyUI(activity, shown::set);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
        proxy = Robolectric.buildActivity(JoypleProxyActivity.class, proxyIntent).setup().get();
        screenIntent = shadowOf(proxy).getNextStartedActivityForResult();
        return Robolectric.buildActivity(JoyplePolicyActivity.class, screenIntent.intent).setup().get();
    }

    private List<JoyplePolicyInfo> closeScreen(JoyplePolicyActivity screen) {
        shadowOf(proxy).receiveResult(screenIntent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitUntil(() -> shown.get() != null);
        return shown.get().getContent();
    }
}
