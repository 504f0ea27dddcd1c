package com.galvano.platform.common.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvano.platform.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.CommonTestBase;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;

import java.time.Duration;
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

        final AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> shown = new AtomicReference<>();
        Joyple.Common.ShowPolicyUI(activity, shown::set);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The proxy starts the policy screen for a result and relays that result back.
        Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
        JoypleProxyActivity proxy = Robolectric.buildActivity(JoypleProxyActivity.class, proxyIntent).setup().get();
        ShadowActivity.IntentForResult screenIntent = shadowOf(proxy).getNextStartedActivityForResult();
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, screenIntent.intent).setup().get();

        screen.findViewById(JR.id("joyple_policy_all_agree_btn")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(screen.isFinishing());
        shadowOf(proxy).receiveResult(screenIntent.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitUntil(() -> shown.get() != null);

        List<JoyplePolicyInfo> agreed = shown.get().getContent();
        assertEquals(3, agreed.size());
        for (JoyplePolicyInfo info : agreed)
            assertTrue(info.isAgreePolicy());

        JoypleResult<Void> updated = call(cb -> Joyple.Common.UpdateUserPolicy(activity, agreed, cb));
        assertTrue(updated.toString(), updated.isSuccess());
        assertEquals(Boolean.TRUE, CommonRoutes.agreements("access-policy").get("SERVICE"));
        JoypleResult<JoypleCheckUserPolicyResult> after = call(cb -> Joyple.Common.CheckUserPolicy(activity, cb));
        assertTrue(after.getContent().isAgreedRequirePolicy());
    }
}
