// Stand-in for Facebook's Graph API server, which this machine cannot reach: a Robolectric shadow of the Facebook
// SDK's GraphRequest that answers in-process instead of over HTTP. "me" is the user the request's access token
// names, with the e-mail address held in EMAILS for that id; any other path gets an empty object.
package standin;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GraphRequest.class)
public class FacebookGraph {

    /** E-mail addresses of Facebook users, by user id. */
    public static final Map<String, String> EMAILS = new HashMap<>();

    @RealObject
    private GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        JSONObject answer = new JSONObject();
        // the token comes as the request's AccessToken or, for the SDK's own profile request, as its
        // "access_token" parameter, which names the token the SDK holds
        AccessToken token = request.getAccessToken();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (token == null && current != null && current.getToken().equals(request.getParameters().getString("access_token")))
            token = current;
        if ("me".equals(request.getGraphPath()) && token != null) {
            PlatformServer.put(answer, "id", token.getUserId());
            if (EMAILS.containsKey(token.getUserId()))
                PlatformServer.put(answer, "email", EMAILS.get(token.getUserId()));
        }
        if (request.getCallback() != null)
            request.getCallback().onCompleted(new GraphResponse(request, null, answer.toString(), answer));
        return null;
    }
}
