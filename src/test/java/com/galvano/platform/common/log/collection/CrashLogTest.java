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
import org.robolectric.RuntimeEnvironment;

import standin.CommonRoutes;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private TestGame game;

    @Before
    public void start() {
        // A new process: the JVM-wide crash handler is not one an earlier test's SDK installed, and
        // no sending runs (an earlier test's shutdown may have dropped one that had set the flag).
        Thread.setDefaultUncaughtExceptionHandler(null);
        setSending(false);
        // A new install: no logs kept from other tests' crashes, which would each be sent 1.5 s apart.
        LogLocalDataSource kept = LogLocalDataSource.getInstance(RuntimeEnvironment.getApplication());
        kept.getLogInfos(result -> {
            for (LogInfo log : result.getContent())
                kept.deleteLogInfo(log.getInfoJson().optString("local_date"), log, deleted -> { });
        });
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
        // comes in a new process, where the first start's sending no longer runs.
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
            return working().getBoolean(JoypleLogManager.GetInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setSending(boolean sending) {
        try {
            working().setBoolean(JoypleLogManager.GetInstance(), sending);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field working() throws NoSuchFieldException {
        Field working = JoypleLogManager.class.getDeclaredField("IS_WORKING");
        working.setAccessible(true);
        return working;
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
