// Stand-in for the platform's common server (url()+"/common"), the country lookup the client asks
// at the fixed branch host (reached as url()+"/code/country" through the host setting), and the
// content server's policy-agreement and advertising-id paths. It keeps in memory the agreements,
// notices, maintenance entries, advertising ids, Google users and logs it is given.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.PlatformServer.json;
import static standin.PlatformServer.put;
import static standin.PlatformServer.required;
import static standin.PlatformServer.value;

public final class CommonRoutes {

    /** Seconds a key from /common/key/info may be used. */
    static final int KEY_LIFETIME_SECONDS = 3600;

    /** Policies the server offers, in order: type, required, comment. */
    private static final String[][] POLICIES = {
            {"PRIVACY", "Y", "(Required) Privacy policy"},
            {"SERVICE", "Y", "(Required) Terms of service"},
            {"NIGHT_PUSH", "N", "(Optional) Night push notifications"},
    };

    /** Country the lookup answers; null makes it fail. */
    private static String sCountry;
    /** Agreements per user (the access token of the bearer): policy type -> agreed. */
    private static final Map<String, Map<String, Boolean>> AGREEMENTS = new HashMap<>();
    /** Notices: {"notice_id","title","url","min_level","min_vip"}. */
    private static final List<JSONObject> NOTICES = new ArrayList<>();
    /** Platform-wide maintenance, or null. */
    private static JSONObject sJoypleMaintenance;
    /** Game maintenance by market code. */
    private static final Map<Integer, JSONObject> GAME_MAINTENANCE = new LinkedHashMap<>();
    /** Advertising ids sent, by plain user key: {"udid","adid","adid_state"}. */
    public static final Map<String, JSONObject> ADVERTISING_IDS = new LinkedHashMap<>();
    /** Device ids (jdid) that have a Google-linked account. */
    private static final Set<String> GOOGLE_USERS = new HashSet<>();
    /** Logs received: the body, plus "log_header" holding the Log-Info header as JSON. */
    public static final List<JSONObject> LOGS = new ArrayList<>();

    private CommonRoutes() {
    }

    public static void register(final PlatformServer s) {
        synchronized (CommonRoutes.class) {
            sCountry = "US";
            AGREEMENTS.clear();
            NOTICES.clear();
            sJoypleMaintenance = null;
            GAME_MAINTENANCE.clear();
            ADVERTISING_IDS.clear();
            GOOGLE_USERS.clear();
            LOGS.clear();
        }

        s.on("/code/country", c -> {
            synchronized (CommonRoutes.class) {
                if (sCountry == null)
                    throw new PlatformServer.ApiError(-1, "UNKNOWN_COUNTRY");
                return json("code", sCountry);
            }
        });

        s.on("/common/key/info", c -> {
            String secret = required(c, "c");
            return json("joyple_notice_ui", 1,
                    "sdk_ui_account_link_flag", 1,
                    "sdk_account_link_enable_duplicate_flag", 1,
                    "webview_rotation", 0,
                    "helpdesk_webview_rotation", 0,
                    "aos_log_level", 4,
                    "t", KEY_LIFETIME_SECONDS,
                    "k", aesKey(secret),
                    "i", aesIv(secret));
        });

        s.on("/common/community/url", c -> json("url",
                s.url() + "/common/community/page?gcode=" + required(c, "gcode") + "&lan=" + value(c, "lan")));

        s.on("/common/policy/info", c -> {
            String query = "?gcode=" + required(c, "gcode") + "&lan=" + value(c, "lan");
            return json("url1", s.url() + "/common/policy/page/privacy" + query,
                    "url2", s.url() + "/common/policy/page/service" + query);
        });

        s.on("/common/v2/policy/info", c -> {
            String query = "?gcode=" + required(c, "gcode") + "&lan=" + value(c, "lan");
            JSONArray info = new JSONArray();
            for (int i = 0; i < POLICIES.length; i++) {
                info.put(json("ordering", i + 1, "type", POLICIES[i][0], "required", POLICIES[i][1],
                        "url", s.url() + "/common/policy/page/" + POLICIES[i][0].toLowerCase(Locale.US) + query,
                        "comment", POLICIES[i][2], "company", "Galvano", "agreed", false));
            }
            return json("info", info);
        });

        s.on("/content/v2/users/policy", c -> {
            String user = user(c);
            boolean clickbar = "Y".equals(value(c, "isClickbar"));
            // The legacy click-wrap agrees PRIVACY and SERVICE_AD; the policy screen PRIVACY and SERVICE.
            String[] required = clickbar ? new String[]{"PRIVACY", "SERVICE_AD"} : new String[]{"PRIVACY", "SERVICE"};
            synchronized (CommonRoutes.class) {
                Map<String, Boolean> agreed = AGREEMENTS.get(user);
                boolean all = agreed != null;
                JSONArray list = new JSONArray();
                if (agreed != null) {
                    for (Map.Entry<String, Boolean> e : agreed.entrySet())
                        list.put(json("type", e.getKey(), "agreed", e.getValue() ? "Y" : "N"));
                }
                for (String type : required)
                    all = all && Boolean.TRUE.equals(agreed.get(type));
                return json("agreed_require_policy", all, "policy", list);
            }
        });

        s.on("/content/v2/users/policy/update", c -> {
            String user = user(c);
            JSONArray list = c.json != null ? c.json.optJSONArray("agreedPolicyList") : null;
            if (list == null) {
                try {
                    list = new JSONArray(required(c, "agreedPolicyList"));
                } catch (JSONException e) {
                    throw new PlatformServer.ApiError(-600, "INVALID_PARAMETER_agreedPolicyList");
                }
            }
            synchronized (CommonRoutes.class) {
                Map<String, Boolean> agreed = AGREEMENTS.get(user);
                if (agreed == null) {
                    agreed = new LinkedHashMap<>();
                    AGREEMENTS.put(user, agreed);
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject p = list.optJSONObject(i);
                    if (p == null || p.optString("type").isEmpty())
                        throw new PlatformServer.ApiError(-600, "INVALID_PARAMETER_agreedPolicyList");
                    agreed.put(p.optString("type"), "Y".equals(p.optString("agreed")));
                }
            }
            return new JSONObject();
        });

        s.on("/common/notice/list", c -> {
            required(c, "gcode");
            String lv = value(c, "lv");
            String vip = value(c, "vip");
            JSONArray notices = new JSONArray();
            synchronized (CommonRoutes.class) {
                for (JSONObject n : NOTICES) {
                    // Without user data only notices meant for everyone are listed.
                    boolean forLevel = lv.isEmpty() ? n.optInt("min_level") == 0 : n.optInt("min_level") <= toInt(lv);
                    boolean forVip = vip.isEmpty() ? n.optInt("min_vip") == 0 : n.optInt("min_vip") <= toInt(vip);
                    if (forLevel && forVip)
                        notices.put(n);
                }
            }
            return json("notices", notices);
        });

        s.on("/common/maintenance/info", c -> {
            required(c, "gcode");
            int market = toInt(value(c, "market"));
            synchronized (CommonRoutes.class) {
                JSONObject joyple = sJoypleMaintenance != null ? copy(sJoypleMaintenance) : new JSONObject();
                put(joyple, "maintenance", sJoypleMaintenance != null);

                JSONObject entry = GAME_MAINTENANCE.get(market);
                JSONObject game = entry != null ? copy(entry) : new JSONObject();
                put(game, "maintenance", !GAME_MAINTENANCE.isEmpty());
                put(game, "markets", new JSONArray(GAME_MAINTENANCE.keySet()));
                return json("joyple", joyple, "game", game);
            }
        });

        s.on("/content/v2/users/adid", c -> {
            String secret = required(c, "c");
            String userKey = decrypt(secret, required(c, "userkey"));
            String udid = decrypt(secret, required(c, "udid"));
            String adid = value(c, "adid").isEmpty() ? "" : decrypt(secret, value(c, "adid"));
            synchronized (CommonRoutes.class) {
                ADVERTISING_IDS.put(userKey, json("udid", udid, "adid", adid, "adid_state", toInt(value(c, "adid_state"))));
            }
            return new JSONObject();
        });

        s.on("/common/google/exist", c -> {
            required(c, "c");
            String jdid = required(c, "jdid");
            synchronized (CommonRoutes.class) {
                return json("is_exist", GOOGLE_USERS.contains(jdid));
            }
        });

        s.on("/common/log/collect", c -> {
            String header = c.headers.get("log-info");
            if (header == null || header.isEmpty())
                throw new PlatformServer.ApiError(-600, "INVALID_HEADER_Log-Info");
            JSONObject log = c.json != null ? copy(c.json) : new JSONObject(c.params);
            try {
                put(log, "log_header", new JSONObject(header));
            } catch (JSONException e) {
                throw new PlatformServer.ApiError(-600, "INVALID_HEADER_Log-Info");
            }
            if (log.optString("log_type").isEmpty())
                throw new PlatformServer.ApiError(-600, "INVALID_PARAMETER_log_type");
            synchronized (CommonRoutes.class) {
                LOGS.add(log);
            }
            return new JSONObject();
        });
    }

    /** Makes the country lookup answer this code; null makes it fail. */
    public static synchronized void setCountry(String countryCode) {
        sCountry = countryCode;
    }

    /** Adds a notice shown to players of at least this level and VIP grade. */
    public static synchronized void addNotice(String title, int minLevel, int minVip) {
        int id = NOTICES.size() + 1;
        NOTICES.add(json("notice_id", id, "title", title, "url", "/common/notice/page/" + id,
                "min_level", minLevel, "min_vip", minVip));
    }

    /** Puts the whole platform under maintenance. */
    public static synchronized void setJoypleMaintenance(String title, String message) {
        sJoypleMaintenance = maintenanceEntry(title, message);
    }

    /** Puts the game under maintenance in one market; the bypass users may still play. */
    public static synchronized void setGameMaintenance(int marketCode, String title, String message, String... bypassUserKeys) {
        JSONObject entry = maintenanceEntry(title, message);
        put(entry, "bypass_userkeys", new JSONArray(java.util.Arrays.asList(bypassUserKeys)));
        GAME_MAINTENANCE.put(marketCode, entry);
    }

    /** Records that this device (jdid) has a Google-linked account. */
    public static synchronized void addGoogleUser(String jdid) {
        GOOGLE_USERS.add(jdid);
    }

    /** The policy types a user (by access token) has agreed to. */
    public static synchronized Map<String, Boolean> agreements(String accessToken) {
        Map<String, Boolean> agreed = AGREEMENTS.get(accessToken);
        return agreed == null ? new HashMap<String, Boolean>() : new HashMap<>(agreed);
    }

    /** The AES key (k) the key info gives a client secret: 32 characters. */
    public static String aesKey(String secret) {
        return sha256Hex("key:" + secret).substring(0, 32);
    }

    /** The AES IV (i) the key info gives a client secret: 16 characters. */
    public static String aesIv(String secret) {
        return sha256Hex("iv:" + secret).substring(0, 16);
    }

    /** Decrypts a value the client encrypted with the key info of this secret (AES/CBC, Base64). */
    public static String decrypt(String secret, String base64) throws PlatformServer.ApiError {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(aesKey(secret).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(aesIv(secret).getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new PlatformServer.ApiError(-602, "DECRYPT_FAILED");
        }
    }

    private static JSONObject maintenanceEntry(String title, String message) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long now = System.currentTimeMillis();
        return json("title", title, "message", message,
                "start_date", format.format(new Date(now)),
                "end_date", format.format(new Date(now + 2 * 60 * 60 * 1000L)));
    }

    /** The user an authorized call is made for: the access token in "Bearer secret:access:refresh:". */
    private static String user(PlatformServer.Call c) throws PlatformServer.ApiError {
        String bearer = c.bearer();
        String[] parts = bearer == null ? new String[0] : bearer.split(":", -1);
        if (parts.length < 2 || parts[1].isEmpty())
            throw new PlatformServer.ApiError(-400, "INVALID_ACCESS_TOKEN");
        return parts[1];
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int toInt(String v) throws PlatformServer.ApiError {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new PlatformServer.ApiError(-600, "INVALID_PARAMETER");
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
