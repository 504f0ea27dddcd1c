package com.galvano.platform.common.log.collection;

import static com.galvano.platform.TestGame.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.TestGame;
import com.galvano.platform.common.core.Market;

import java.lang.reflect.Field;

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

        // The next start fetches the key info, whose log level starts sending the kept logs. It
        // comes in a new process, where no earlier sending still runs (the JVM-wide handler also
        // keeps other tests' crashes, which the first start may still be sending).
        waitUntil(() -> !sending());
        game.restart();
        waitUntil(() -> crashLog() != null);

        JSONObject log = crashLog();
        assertEquals("crash", log.optString("log_type"));
        assertEquals(GalvanoConfig.JOYPLE_SDK_VERSION, log.optString("joyple_sdk_version"));
        assertEquals("crash", log.optJSONObject("log_header").optString("log_type"));
    }

    /** Whether the log manager is still sending the logs kept before; a start then sends none. */
    private static boolean sending() {
        try {
            Field working = JoypleLogManager.class.getDeclaredField("IS_WORKING");
            working.setAccessible(true);
            return working.getBoolean(JoypleLogManager.GetInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
