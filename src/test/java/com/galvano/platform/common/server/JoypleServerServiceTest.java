package com.galvano.platform.common.server;

import static com.galvano.platform.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleServerServiceTest {

    @Test
    public void branchAnswerFillsJoypleServer() {
        PlatformServer server = PlatformServer.start();
        try {
            AtomicReference<JoypleResult<JSONObject>> holder = new AtomicReference<>();
            JoypleServerService.RequestGlobalServerInfo(server.branchUrl(), holder::set);
            assertTrue(await(holder).isSuccess());
            JoypleServer joypleServer = JoypleServer.getInstance();
            assertEquals(server.branchUrl(), joypleServer.getBranchUrl());
            assertEquals(server.url() + "/common", joypleServer.getCommonServerUrl());
            assertEquals(server.url() + "/account", joypleServer.getAccountServerUrl());
            assertEquals(server.url() + "/bill", joypleServer.getBillServerUrl());
            assertEquals(server.url() + "/content", joypleServer.getContentServerUrl());
            assertEquals(server.url() + "/push", joypleServer.getPushServerUrl());
        } finally {
            server.stop();
        }
    }
}
