// Stand-in for the platform's push server (url()+"/push"): keeps each device's push token, the
// user it belongs to and its push status in memory, and counts the devices a message reaches.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import static standin.PlatformServer.json;
import static standin.PlatformServer.required;
import static standin.PlatformServer.value;

public final class PushRoutes {

    /** A device's token record, by udid. */
    static final class Token {
        String userKey, registrationId, channelId, senderId;
        boolean push = true, nightPush = false;
    }

    static final Map<String, Token> TOKENS = new LinkedHashMap<>();

    private PushRoutes() {
    }

    public static void register(PlatformServer s) {
        synchronized (TOKENS) {
            TOKENS.clear();
        }

        s.on("/push/token/register", c -> {
            String udid = required(c, "udid");
            synchronized (TOKENS) {
                Token t = TOKENS.get(udid);
                if (t == null) {
                    t = new Token();
                    TOKENS.put(udid, t);
                }
                t.userKey = value(c, "userkey");
                t.registrationId = required(c, "registration_id");
                t.channelId = value(c, "channel_id");
                t.senderId = value(c, "sender_id");
            }
            return new JSONObject();
        });

        s.on("/push/token/unregister", c -> {
            synchronized (TOKENS) {
                if (TOKENS.remove(required(c, "udid")) == null)
                    throw new PlatformServer.ApiError(-601, "NOT_REGISTERED_TOKEN");
            }
            return new JSONObject();
        });

        s.on("/push/status", c -> {
            synchronized (TOKENS) {
                Token t = token(c);
                return json("registration_id", t.registrationId, "channel_id", t.channelId,
                        "push", t.push ? 1 : 0, "night_push", t.nightPush ? 1 : 0);
            }
        });

        s.on("/push/status/update", c -> {
            synchronized (TOKENS) {
                Token t = token(c);
                t.push = "1".equals(c.params.get("push"));
                t.nightPush = "1".equals(c.params.get("night_push"));
            }
            return new JSONObject();
        });

        s.on("/push/message/send", c -> {
            String to = required(c, "to");
            String channel = value(c, "channel_id");
            int count = 0;
            synchronized (TOKENS) {
                for (Token t : TOKENS.values()) {
                    if (to.equals(t.userKey) && t.push && (channel.isEmpty() || channel.equals(t.channelId))) {
                        count++;
                    }
                }
            }
            if (count == 0)
                throw new PlatformServer.ApiError(-602, "NO_RECEIVER_TOKEN");
            return json("count", count);
        });
    }

    private static Token token(PlatformServer.Call c) throws PlatformServer.ApiError {
        Token t = TOKENS.get(required(c, "udid"));
        if (t == null)
            throw new PlatformServer.ApiError(-601, "NOT_REGISTERED_TOKEN");
        return t;
    }
}
