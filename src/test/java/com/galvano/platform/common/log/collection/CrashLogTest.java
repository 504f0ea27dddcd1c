package com.galvano.platform.common.log.collection;

import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.Market;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private TestGame game;

    @Before
    public void start() {
        // A new process: the JVM-wide crash handler is not one an earlier test's SDK installed.
        Thread.setDefaultUncaughtExceptionHandler(null);
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void aCrashIsKeptAndSentOnTheNextStart() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in game thread");
        });
        crashing.start();
        crashing.join();
        assertTrue(crashLog() == null);

        // The next start fetches the key info, whose log level starts sending the kept logs.
        game.restart();
        waitUntil(() -> crashLog() != null);

        JSONObject log = crashLog();
        assertEquals("crash", log.optString("log_type"));
        assertEquals(GalvanoConfig.JOYPLE_SDK_VERSION, log.optString("joyple_sdk_version"));
        assertEquals("crash", log.optJSONObject("log_header").optString("log_type"));
    }

    private static JSONObject crashLog() {
        synchronized (CommonRoutes.class) {
            for (JSONObject log : CommonRoutes.LOGS) {
                if (log.toString().contains("boom in game thread"))
                    return log;
            }
        }
        return null;
    }
}
