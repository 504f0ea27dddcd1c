/*
 * Exercises JSONRequestRunner against a PlatformServer started before each test and stopped after.
 * Its /test/echo route reports the request method and parameter a, and its /test/fail route throws
 * an ApiError. The call helper runs a request through a JoypleServerResponseHandler into an
 * AtomicReference and awaits it, so each test reads a JoypleResult in sequence. The tests cover
 * GET through the host setting, a POST form body, error answers with and without a code, and the
 * synchronous get on a path with no route.
 */
package com.galvano.platform.common.internal.net.http;

import static com.galvano.platform.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JSONRequestRunnerTest {

    private PlatformServer server;

    @Before
    public void setUp() {
        server = PlatformServer.start();
        // Echoing a back lets a test see how the parameter arrived after encoding, such as "x y"
        // in a query string.
        server.on("/test/echo", c -> new JSONObject(Map.of("method", c.method, "a", c.params.get("a"))));
        server.on("/test/fail", c -> {
            // ApiError makes the server answer with an error code and message; the test below
            // expects a failed result carrying both.
            throw new PlatformServer.ApiError(-123, "TEST_FAIL");
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getSendsQueryThroughHostSettingAndReadsResult() throws Exception {
        // A ".example" host is sent to the stand-in server named by the host setting.
        JoypleResult<JSONObject> result = call(new AbstractRequest.Builder("https://branch.example/test/echo")
                .method(HttpMethod.GET)
                .addParameters("a", "x y"));

        assertTrue(result.isSuccess());
        assertEquals("GET", result.getContent().getString("method"));
        assertEquals("x y", result.getContent().getString("a"));
    }

    @Test
    public void postSendsFormBody() throws Exception {
        JoypleResult<JSONObject> result = call(new AbstractRequest.Builder(server.url() + "/test/echo")
                .method(HttpMethod.POST)
                .addParameters("a", 7));

        assertTrue(result.isSuccess());
        assertEquals("POST", result.getContent().getString("method"));
        // The int 7 is sent as text in the form body and comes back as the string "7".
        assertEquals("7", result.getContent().getString("a"));
    }

    @Test
    public void errorEnvelopeAndFailedRequest() throws Exception {
        JoypleResult<JSONObject> result = call(new AbstractRequest.Builder(server.url() + "/test/fail")
                .method(HttpMethod.POST));

        assertFalse(result.isSuccess());
        assertEquals(-123, result.getErrorCode());
        assertEquals("TEST_FAIL", result.getErrorMessage());

        // a failure that names no error still reaches the caller
        server.on("/test/fail", c -> {
            // The route is replaced; an error with code 0 and no message must still end as a
            // failed result.
            throw new PlatformServer.ApiError(0, null);
        });
        assertFalse(call(new AbstractRequest.Builder(server.url() + "/test/fail").method(HttpMethod.POST)).isSuccess());

        // Unknown path: plain 404, so the synchronous form gives null.
        assertNull(new JSONRequestRunner(new AbstractRequest.Builder(server.url() + "/no/such/path")).get());
    }

    private static JoypleResult<JSONObject> call(AbstractRequest.Builder builder) {
        AtomicReference<JoypleResult<JSONObject>> holder = new AtomicReference<>();
        // call returns at once, the handler passes the finished result to holder::set, and await
        // blocks until the result is set.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler("test", holder::set));
        return await(holder);
    }
}
