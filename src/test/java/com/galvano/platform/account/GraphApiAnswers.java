package com.galvano.platform.account;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Facebook's Graph API for the tests: "me" is answered with what Facebook knows of the signed-in
 * user, any other path with an empty object.
 */
@Implements(GraphRequest.class)
public class GraphApiAnswers {

    static JSONObject me = new JSONObject();
    /** The last request sent. */
    static GraphRequest sent;

    @RealObject
    private GraphRequest request;

    @Implementation
    protected GraphRequestAsyncTask executeAsync() {
        sent = request;
        JSONObject answer = "me".equals(request.getGraphPath()) ? me : new JSONObject();
        if (request.getCallback() != null)
            request.getCallback().onCompleted(new GraphResponse(request, null, answer.toString(), answer));
        return null;
    }
}
