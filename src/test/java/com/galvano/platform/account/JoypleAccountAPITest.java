/*
 * Calls the account API's join request directly and checks how a refusal is delivered. The first
 * join with an email returns a token. The second join with the same email fails, and its Response
 * carries status 0, code -113 and type DUPLICATED_EMAIL.
 */
package com.galvano.platform.account;

import static com.galvano.platform.TestGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvano.platform.TestGame;
import com.galvano.platform.account.core.ObjectCallback;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.Market;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoypleAccountAPITest {

    private TestGame game;

    @Before
    public void start() {
        game = TestGame.start(Market.GOOGLE);
    }

    @After
    public void stop() {
        game.stop();
    }

    /** Joins on the server; the answer is the token, or the failed Response. */
    private Object join(String email) {
        // The params carry the email and a fixed password, the two fields this join request sends.
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("pw", "Passw0rd1");
        final AtomicReference<Object> answer = new AtomicReference<>();
        // getAuthorizationRequest builds the join request with params and the callback, and
        // requestAPI sends it. onComplete stores the token and onError the Response, so callers
        // tell them apart with instanceof.
        JoypleAccountAPI.requestAPI(JoypleAccountAPI.getAuthorizationRequest(JoypleAccountAPI.JOIN_URI, params, new ObjectCallback<JoypleToken>() {
            @Override
            public void onComplete(JoypleToken token, Response response) {
                answer.set(token);
            }

            @Override
            public void onError(Response response) {
                answer.set(response);
            }
        }));
        return await(answer);
    }

    @Test
    public void errorEnvelopeComesBackAsResponseWithTheServersCode() {
        assertTrue(join("twice@mail.example") instanceof JoypleToken);

        Response refused = (Response) join("twice@mail.example");

        assertEquals(0, refused.getStatus());
        // The refusal is read through getAPIError, which carries the server's own code and type
        // for the duplicate email.
        assertEquals(-113, refused.getAPIError().getErrorCode());
        assertEquals("DUPLICATED_EMAIL", refused.getAPIError().getErrorType());
    }
}
