/*
 * Tests Joyple.Common on a started GOOGLE game. Init must refuse an empty client secret with
 * JoypleRuntimeException, and the policy UI must report its start and end through the native event
 * receiver. The policy test allows the EULA before showing the policy UI and clears the setting
 * right after, so the shared account singleton does not keep it for later tests.
 */
package com.galvano.platform.common;

import static com.galvano.platform.TestGame.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.Joyple;
import com.galvano.platform.TestGame;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.LogLevel;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoypleCommonTest {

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
    public void initRefusesAnEmptyClientSecret() {
        assertThrows(JoypleRuntimeException.class,
                () -> Joyple.Common.Init(game.host, "", TestGame.GAME_CODE, Market.GOOGLE, LogLevel.RELEASE));
    }

    @Test
    public void nativeEventReceiverGetsEachStatusOfThePolicyFlow() {
        final List<JoypleStatusManager.Status> statuses = new ArrayList<>();
        // Each event's content is one status; the list keeps them in the order they arrive, for
        // the exact comparison below.
        Joyple.Common.SetNativeEventReceiver(result -> statuses.add(result.getContent()));
        // With the EULA already allowed, the test expects the flow to end with no policies, giving
        // only the start and end statuses.
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(true);

        JoypleResult<List<JoyplePolicyInfo>> result = answer(cb -> Joyple.Common.ShowPolicyUI(game.host, cb));
        com.galvano.platform.account.core.Joyple.getInstance().setAllowedEULA(false);

        assertTrue(result.getContent().isEmpty());
        assertEquals(Arrays.asList(JoypleStatusManager.Status.JOYPLE_POLICY_START, JoypleStatusManager.Status.JOYPLE_POLICY_END), statuses);
    }

}
