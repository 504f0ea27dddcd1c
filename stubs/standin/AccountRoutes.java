// Stand-in for the platform's account server (url()+"/account") and the user paths of its content
// server (url()+"/content/v2/users/..."): accounts, passwords, login services, tokens, profiles,
// friends and game characters are kept in memory and every answer is computed from them and from
// what the SDK sends (headers "Authorization: Bearer secret:access:refresh:" and "Device-Info").
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.PlatformServer.json;
import static standin.PlatformServer.put;
import static standin.PlatformServer.value;

public final class AccountRoutes {

    // login types (service codes) and their service type names
    static final int GUEST = 1, EMAIL = 3, FACEBOOK = 4, GOOGLE = 5, KAKAO = 28, APPLE = 31, VTC = 38;
    private static final Map<Integer, String> SERVICE_TYPES = new LinkedHashMap<>();

    static {
        SERVICE_TYPES.put(GUEST, "guest");
        SERVICE_TYPES.put(EMAIL, "joyple");
        SERVICE_TYPES.put(FACEBOOK, "facebook");
        SERVICE_TYPES.put(GOOGLE, "google");
        SERVICE_TYPES.put(KAKAO, "kakao");
        SERVICE_TYPES.put(APPLE, "apple");
        SERVICE_TYPES.put(VTC, "vtc");
    }

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])\\S{6,20}$");

    static final class Account {
        final String userKey;
        String nickname;
        String password = "";
        String profileImage = "";
        boolean policyAgreed;
        String verifiedUserKey = "";
        /** login type -> the id the provider knows the user by (email, device id, SNS user id) */
        final Map<Integer, String> services = new LinkedHashMap<>();
        /** udid of every device that asked for the profile */
        final Set<String> devices = new LinkedHashSet<>();
        /** friend's user key -> status */
        final Map<String, Integer> friends = new LinkedHashMap<>();
        /** client secret (the game) -> character id -> character */
        final Map<String, Map<String, JSONObject>> characters = new LinkedHashMap<>();
        /** the real name and ID number registered for the China build, or null */
        String realName;
        String realNameIdNo;

        Account(String userKey) {
            this.userKey = userKey;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    /** access token -> user key, refresh token -> access token of the same pair */
    private static final Map<String, String> ACCESS_TOKENS = new LinkedHashMap<>();
    private static final Map<String, String> REFRESH_TOKENS = new LinkedHashMap<>();
    private static final Set<String> WITHDRAWN_EMAILS = new LinkedHashSet<>();
    /** What the client error-log routes were sent: the request's parameters. */
    private static final List<JSONObject> CLIENT_ERRORS = new ArrayList<>();
    private static int sNextUserKey;

    private AccountRoutes() {
    }

    /** The client error records kept so far. */
    public static List<JSONObject> clientErrors() {
        synchronized (LOCK) {
            return new ArrayList<>(CLIENT_ERRORS);
        }
    }

    public static void register(PlatformServer s) {
        synchronized (LOCK) {
            ACCOUNTS.clear();
            ACCESS_TOKENS.clear();
            REFRESH_TOKENS.clear();
            WITHDRAWN_EMAILS.clear();
            CLIENT_ERRORS.clear();
            sNextUserKey = 10000001;
        }

        // ---- account server

        route(s, "/account/v2/account/check", c -> {
            if (value(c, "login_type").isEmpty()) {
                // auto-login: the user of the tokens in the header
                Account account = byAnyToken(c);
                return json("game_exists", 1, "password_match", 1, "policy", account.policyAgreed ? 1 : 0);
            }
            int type = toInt(value(c, "login_type"));
            Account account = find(type, identity(c, type));
            JSONObject answer = json("game_exists", account != null ? 1 : 0,
                    "policy", account != null && account.policyAgreed ? 1 : 0);
            String password = password(c);
            if (type == EMAIL && !password.isEmpty())
                put(answer, "password_match", account != null && account.password.equals(password) ? 1 : 0);
            return answer;
        });

        Handler authenticate = c -> {
            int type = toInt(required(c, "login_type"));
            String id = identity(c, type);
            Account account;
            if (type == EMAIL) {
                account = find(EMAIL, id);
                if (account == null)
                    throw new PlatformServer.ApiError(WITHDRAWN_EMAILS.contains(id) ? -127 : -100,
                            WITHDRAWN_EMAILS.contains(id) ? "WITHDRAWN_USER" : "UNREGISTERED_USER");
                if (!account.password.equals(password(c)))
                    throw new PlatformServer.ApiError(-101, "WRONG_PWD");
            } else if (type == GUEST) {
                if (id.isEmpty())
                    throw new PlatformServer.ApiError(-102, "INVALID_DEVICE_ID");
                account = find(GUEST, id);
                String oldJdid = extraData(c).optString("old_jdid");
                if (account == null && !oldJdid.isEmpty()) {
                    // the device id changed: the guest account follows the device
                    account = find(GUEST, oldJdid);
                    if (account != null)
                        account.services.put(GUEST, id);
                }
                if (account == null)
                    account = create(GUEST, id, "Guest");
            } else if (SERVICE_TYPES.containsKey(type)) {
                if (id.isEmpty() || value(c, "sns_access_token").isEmpty())
                    throw new PlatformServer.ApiError(-102, "INVALID_SNS_TOKEN");
                account = find(type, id);
                if (account == null) {
                    String email = value(c, "email");
                    account = create(type, id, email.contains("@") ? email.substring(0, email.indexOf('@')) : SERVICE_TYPES.get(type));
                }
                if (type == GOOGLE)
                    CommonRoutes.addGoogleUser(jdid(c));
            } else {
                throw new PlatformServer.ApiError(-105, "UNSUPPORTED_LOGIN_TYPE");
            }
            // the client only authenticates once the user has passed the policy step
            account.policyAgreed = true;
            return issueTokens(account);
        };
        route(s, "/account/v2/auth/login", authenticate);
        route(s, "/account/v2/auth/dormant/login", authenticate);

        route(s, "/account/v2/auth/token/reissue", c -> {
            String[] bearer = bearer(c);
            String refresh = bearer[2];
            String access = REFRESH_TOKENS.get(refresh);
            if (access == null)
                throw new PlatformServer.ApiError(-103, "INVALID_REFRESH_TOKEN");
            Account account = ACCOUNTS.get(ACCESS_TOKENS.get(access));
            revoke(access);
            return issueTokens(account);
        });

        route(s, "/account/v2/auth/logout", c -> {
            byAccessToken(c);
            revoke(bearer(c)[1]);
            return new JSONObject();
        });

        route(s, "/account/v2/account/join", c -> {
            String email = required(c, "email");
            String password = value(c, "pw");
            if (!EMAIL_PATTERN.matcher(email).matches())
                throw new PlatformServer.ApiError(-115, "INVALID_EMAIL");
            if (!PASSWORD_PATTERN.matcher(password).matches())
                throw new PlatformServer.ApiError(-124, "INVALID_PASSWORD");
            if (find(EMAIL, email) != null)
                throw new PlatformServer.ApiError(-113, "DUPLICATED_EMAIL");
            Account account = create(EMAIL, email, email.substring(0, email.indexOf('@')));
            account.password = password;
            account.policyAgreed = true;
            WITHDRAWN_EMAILS.remove(email);
            return issueTokens(account);
        });

        route(s, "/account/v2/account/link", c -> {
            Account account = byAccessToken(c);
            int type = toInt(required(c, "login_type"));
            if (type == EMAIL) {
                String email = value(c, "uid");
                String password = value(c, "sns_key");
                if (!EMAIL_PATTERN.matcher(email).matches())
                    throw new PlatformServer.ApiError(-115, "INVALID_EMAIL");
                if (!PASSWORD_PATTERN.matcher(password).matches())
                    throw new PlatformServer.ApiError(-124, "INVALID_PASSWORD");
                if (find(EMAIL, email) != null)
                    throw new PlatformServer.ApiError(-137, "ALREADY_EXIST_EMAIL");
                if (account.services.containsKey(EMAIL))
                    throw new PlatformServer.ApiError(-122, "ALREADY_LINKED_SERVICE");
                account.services.put(EMAIL, email);
                account.password = password;
                return new JSONObject();
            }
            if (type == GUEST || !SERVICE_TYPES.containsKey(type))
                throw new PlatformServer.ApiError(-105, "UNSUPPORTED_LOGIN_TYPE");
            String id = identity(c, type);
            if (id.isEmpty())
                throw new PlatformServer.ApiError(-102, "INVALID_SNS_TOKEN");
            Account owner = find(type, id);
            if (owner != null && owner != account)
                throw new PlatformServer.ApiError(-121, "ALREADY_LINKED_ACCOUNT");
            if (owner == null && account.services.containsKey(type))
                throw new PlatformServer.ApiError(-122, "ALREADY_LINKED_SERVICE");
            account.services.put(type, id);
            if (type == GOOGLE)
                CommonRoutes.addGoogleUser(jdid(c));
            return new JSONObject();
        });

        route(s, "/account/v2/account/verify", c -> {
            Account account = byAccessToken(c);
            int type = toInt(required(c, "login_type"));
            Account owner = find(type, identity(c, type));
            if (owner == null)
                throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
            account.verifiedUserKey = owner.userKey;
            // 2: the service belongs to another account, which may be merged with this one
            return json("userkey", owner.userKey, "dup_type", owner == account ? 1 : 2,
                    "nickname", owner.nickname);
        });

        route(s, "/account/v2/account/merge", c -> {
            Account account = byAccessToken(c);
            String secret = bearer(c)[0];
            int type = toInt(required(c, "login_type"));
            String selected = CommonRoutes.decrypt(secret, required(c, "selected_userkey"));
            String verified = CommonRoutes.decrypt(secret, required(c, "verified_userkey"));
            if (verified.isEmpty() || !verified.equals(account.verifiedUserKey))
                throw new PlatformServer.ApiError(-108, "NOT_VERIFIED_ACCOUNT");
            Account other = ACCOUNTS.get(verified);
            if (other == null || !other.services.containsKey(type))
                throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
            if (!selected.equals(account.userKey) && !selected.equals(verified))
                throw new PlatformServer.ApiError(-109, "INVALID_PARAMETER_selected_userkey");
            Account keep = ACCOUNTS.get(selected);
            Account drop = keep == account ? other : account;
            merge(keep, drop);
            return json("userkey", keep.userKey);
        });

        route(s, "/account/v2/account/withdraw", c -> {
            Account account = byAccessToken(c);
            remove(account);
            if (account.services.containsKey(EMAIL))
                WITHDRAWN_EMAILS.add(account.services.get(EMAIL));
            return new JSONObject();
        });

        route(s, "/account/v2/account/guest/reset", c -> {
            Account account = byAnyToken(c);
            if (account.services.size() != 1 || !account.services.containsKey(GUEST))
                throw new PlatformServer.ApiError(-106, "NOT_GUEST_ACCOUNT");
            remove(account);
            return new JSONObject();
        });

        route(s, "/account/v2/account/password/check", c -> {
            Account account = withEmail(byAccessToken(c));
            if (!account.password.equals(value(c, "pw")))
                throw new PlatformServer.ApiError(-114, "DIFFERENT_PASSWORD");
            return new JSONObject();
        });

        route(s, "/account/v2/account/password/change", c -> {
            Account account = withEmail(byAccessToken(c));
            String password = value(c, "pw");
            if (!PASSWORD_PATTERN.matcher(password).matches())
                throw new PlatformServer.ApiError(-124, "INVALID_PASSWORD");
            account.password = password;
            return new JSONObject();
        });

        Handler findPassword = c -> {
            String email = value(c, "email");
            if (!EMAIL_PATTERN.matcher(email).matches())
                throw new PlatformServer.ApiError(-115, "INVALID_EMAIL");
            Account account = find(EMAIL, email);
            if (account == null) {
                if (WITHDRAWN_EMAILS.contains(email))
                    throw new PlatformServer.ApiError(-127, "WITHDRAWN_USER");
                throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
            }
            account.password = "tmp" + UUID.randomUUID().toString().substring(0, 8);
            return new JSONObject();
        };
        route(s, "/account/v2/account/password/find", findPassword);
        route(s, "/account/v2/auth/dormant/password/find", findPassword);

        route(s, "/account/v2/account/email/auth/send", c -> {
            withEmail(byAccessToken(c));
            return new JSONObject();
        });

        route(s, "/account/v2/account/email/change", c -> {
            Account account = withEmail(byAccessToken(c));
            String email = value(c, "email");
            if (!EMAIL_PATTERN.matcher(email).matches())
                throw new PlatformServer.ApiError(-115, "INVALID_EMAIL");
            if (find(EMAIL, email) != null)
                throw new PlatformServer.ApiError(-113, "DUPLICATED_EMAIL");
            account.services.put(EMAIL, email);
            return new JSONObject();
        });

        // ---- content server: the user's profile, friends and characters

        route(s, "/content/v2/users/profile", c -> {
            Account account = byAccessToken(c);
            if (!value(c, "udid").isEmpty())
                account.devices.add(value(c, "udid"));
            return profile(account, value(c, "scope"), bearer(c)[0]);
        });

        route(s, "/content/v2/users/profile/image", c -> {
            Account account = byAccessToken(c);
            byte[] image = c.files.get("image");
            if (image == null || image.length == 0)
                throw new PlatformServer.ApiError(-109, "INVALID_PARAMETER_image");
            account.profileImage = "/content/v2/users/profile/image/" + account.userKey + "/" + c.params.get("image");
            return json("profile_img", account.profileImage, "size", image.length);
        });

        route(s, "/content/v2/users/friends", c -> {
            Account account = byAccessToken(c);
            JSONArray friends = new JSONArray();
            for (Map.Entry<String, Integer> f : account.friends.entrySet()) {
                Account friend = ACCOUNTS.get(f.getKey());
                if (friend != null)
                    friends.put(json("userkey", friend.userKey, "nickname", friend.nickname,
                            "profile_img", friend.profileImage, "f_status", f.getValue()));
            }
            return json("friends", friends);
        });

        route(s, "/content/v2/users/friends/add", c -> {
            Account account = byAccessToken(c);
            String target = required(c, "f_userkey");
            if (target.equals(account.userKey))
                throw new PlatformServer.ApiError(-110, "CANNOT_ADD_SELF");
            if (!ACCOUNTS.containsKey(target))
                throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
            if (account.friends.containsKey(target))
                throw new PlatformServer.ApiError(-111, "ALREADY_FRIEND");
            account.friends.put(target, 1);
            return new JSONObject();
        });

        route(s, "/content/v2/users/friends/status", c -> {
            Account account = byAccessToken(c);
            String target = required(c, "f_userkey");
            if (!account.friends.containsKey(target))
                throw new PlatformServer.ApiError(-112, "NOT_FRIEND");
            account.friends.put(target, toInt(required(c, "f_status")));
            return new JSONObject();
        });

        route(s, "/content/v2/users/search", c -> {
            Account account = byAccessToken(c);
            String nickname = required(c, "nickname").toLowerCase(Locale.US);
            JSONArray users = new JSONArray();
            for (Account other : ACCOUNTS.values()) {
                if (other != account && other.nickname.toLowerCase(Locale.US).contains(nickname))
                    users.put(json("userkey", other.userKey, "nickname", other.nickname,
                            "profile_img", other.profileImage));
            }
            return json("users", users);
        });

        route(s, "/content/v2/users/invited/count", c -> {
            Account account = byAccessToken(c);
            int count = 0;
            for (Account other : ACCOUNTS.values()) {
                if (other.friends.containsKey(account.userKey))
                    count++;
            }
            return json("invited_user_count", count);
        });

        route(s, "/content/v2/users/characters/update", c -> {
            Account account = byAccessToken(c);
            String id = required(c, "character_id");
            String game = bearer(c)[0];
            Map<String, JSONObject> characters = account.characters.get(game);
            if (characters == null) {
                characters = new LinkedHashMap<>();
                account.characters.put(game, characters);
            }
            characters.put(id, json("character_id", id, "server_id", value(c, "server_id"),
                    "name", value(c, "name"), "job", value(c, "job"),
                    "level", value(c, "level").isEmpty() ? 0 : toInt(value(c, "level")),
                    "extra_info", value(c, "extra_info")));
            return new JSONObject();
        });

        route(s, "/content/v2/users/characters/delete", c -> {
            Account account = byAccessToken(c);
            Map<String, JSONObject> characters = account.characters.get(bearer(c)[0]);
            if (characters == null || characters.remove(required(c, "character_id")) == null)
                throw new PlatformServer.ApiError(-118, "NOT_EXIST_CHARACTER");
            return new JSONObject();
        });

        // ---- China build: real name registration

        route(s, "/account/china/realname", c -> json("exist", byAccessToken(c).realName != null ? 1 : 0));
        route(s, "/account/china/realname/add", c -> {
            Account account = byAccessToken(c);
            String name = required(c, "name");
            account.realNameIdNo = required(c, "id_no");
            account.realName = name;
            return json("exist", 1);
        });
        route(s, "/account/china/realname/duplicate", c -> {
            Account me = byAccessToken(c);
            String idNo = required(c, "id_no");
            for (Account account : ACCOUNTS.values())
                if (account != me && idNo.equals(account.realNameIdNo))
                    return json("exist", 1);
            return json("exist", 0);
        });

        // ---- client error logs

        Handler clientLog = c -> {
            CLIENT_ERRORS.add(new JSONObject(c.params));
            return new JSONObject();
        };
        route(s, "/content/logs/client/add", clientLog);
        route(s, "/bill/logs/client/error", clientLog);
    }

    private interface Handler {
        JSONObject handle(PlatformServer.Call c) throws PlatformServer.ApiError;
    }

    /** Every handler runs under one lock, so the state is seen whole. */
    private static void route(PlatformServer s, String path, Handler h) {
        s.on(path, c -> {
            synchronized (LOCK) {
                return h.handle(c);
            }
        });
    }

    /** The games are the client secrets' games, their codes as the clients named them. */
    private static JSONObject profile(Account account, String scope, String playing) {
        Set<String> scopes = new LinkedHashSet<>();
        for (String part : scope.split(","))
            scopes.add(part.trim());

        JSONObject profile = new JSONObject();
        if (scopes.contains("user_info")) {
            put(profile, "user_info", json("userkey", account.userKey, "nickname", account.nickname,
                    "email", account.services.containsKey(EMAIL) ? account.services.get(EMAIL) : "",
                    "profile_img", account.profileImage));
        }
        if (scopes.contains("services")) {
            JSONArray services = new JSONArray();
            for (Map.Entry<Integer, String> service : account.services.entrySet()) {
                services.put(json("service_code", service.getKey(), "service_type", SERVICE_TYPES.get(service.getKey()),
                        "service_id", service.getValue(), "is_connected", 1));
            }
            put(profile, "services", services);
        }
        if (scopes.contains("devices")) {
            JSONArray devices = new JSONArray();
            for (String udid : account.devices)
                devices.put(json("udid", udid));
            put(profile, "devices", devices);
        }
        // the game being played is always listed, the others when they have characters
        Set<String> games = new LinkedHashSet<>();
        games.add(playing);
        games.addAll(account.characters.keySet());
        JSONArray gameList = new JSONArray();
        JSONArray grades = new JSONArray();
        int best = 0;
        for (String game : games) {
            int code = PlatformServer.gameOf(game);
            JSONArray characters = new JSONArray();
            int level = 0;
            Map<String, JSONObject> stored = account.characters.get(game);
            if (stored != null) {
                for (JSONObject character : stored.values()) {
                    characters.put(character);
                    level = Math.max(level, character.optInt("level"));
                }
            }
            gameList.put(json("game_code", code, "characters", characters));
            grades.put(json("game_code", code, "grade", level));
            best = Math.max(best, level);
        }
        if (scopes.contains("games"))
            put(profile, "games", gameList);
        if (scopes.contains("grade"))
            put(profile, "grade", best);
        if (scopes.contains("user_grades"))
            put(profile, "user_grades", grades);
        return profile;
    }

    private static Account create(int type, String id, String nicknameBase) {
        Account account = new Account(String.valueOf(sNextUserKey++));
        account.nickname = nicknameBase + account.userKey.substring(account.userKey.length() - 4);
        account.services.put(type, id);
        ACCOUNTS.put(account.userKey, account);
        return account;
    }

    private static Account find(int type, String id) {
        if (id == null || id.isEmpty())
            return null;
        for (Account account : ACCOUNTS.values()) {
            if (id.equals(account.services.get(type)))
                return account;
        }
        return null;
    }

    /** The id a provider knows the user by, from what each login client sends. */
    private static String identity(PlatformServer.Call c, int type) {
        switch (type) {
            case GUEST:
                return jdid(c);
            case EMAIL:
                return !value(c, "email").isEmpty() ? value(c, "email") : value(c, "uid");
            case KAKAO:
                return value(c, "uid");
            default:
                // Facebook linked by token alone sends only its token
                return !value(c, "id").isEmpty() ? value(c, "id") : value(c, "sns_access_token");
        }
    }

    private static String password(PlatformServer.Call c) {
        return !value(c, "pw").isEmpty() ? value(c, "pw") : value(c, "password");
    }

    /** The Joyple device id from the Device-Info header (JSON with "jdid"). */
    private static String jdid(PlatformServer.Call c) {
        String info = c.headers.get("device-info");
        if (info == null)
            return "";
        try {
            return new JSONObject(info).optString("jdid");
        } catch (JSONException e) {
            return "";
        }
    }

    private static JSONObject extraData(PlatformServer.Call c) {
        try {
            return value(c, "extra_data").isEmpty() ? new JSONObject() : new JSONObject(value(c, "extra_data"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** "secret:access:refresh:" split into its slots; missing slots are "". */
    private static String[] bearer(PlatformServer.Call c) {
        String bearer = c.bearer();
        String[] parts = bearer == null ? new String[0] : bearer.split(":", -1);
        String[] slots = new String[]{"", "", ""};
        for (int i = 0; i < slots.length && i < parts.length; i++)
            slots[i] = parts[i];
        return slots;
    }

    private static Account byAccessToken(PlatformServer.Call c) throws PlatformServer.ApiError {
        String userKey = ACCESS_TOKENS.get(bearer(c)[1]);
        Account account = userKey == null ? null : ACCOUNTS.get(userKey);
        if (account == null)
            throw new PlatformServer.ApiError(-103, "INVALID_ACCESS_TOKEN");
        return account;
    }

    /** By the access token, else by the refresh token (the AUTHORIZATION calls send both). */
    private static Account byAnyToken(PlatformServer.Call c) throws PlatformServer.ApiError {
        String[] slots = bearer(c);
        String access = ACCESS_TOKENS.containsKey(slots[1]) ? slots[1] : REFRESH_TOKENS.get(slots[2]);
        Account account = access == null ? null : ACCOUNTS.get(ACCESS_TOKENS.get(access));
        if (account == null)
            throw new PlatformServer.ApiError(-103, "INVALID_TOKEN");
        return account;
    }

    private static Account withEmail(Account account) throws PlatformServer.ApiError {
        if (!account.services.containsKey(EMAIL))
            throw new PlatformServer.ApiError(-100, "UNREGISTERED_USER");
        return account;
    }

    private static JSONObject issueTokens(Account account) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        ACCESS_TOKENS.put(access, account.userKey);
        REFRESH_TOKENS.put(refresh, access);
        return json("access_token", access, "refresh_token", refresh, "userkey", account.userKey);
    }

    /** Revokes an access token and the refresh token issued with it. */
    private static void revoke(String access) {
        ACCESS_TOKENS.remove(access);
        REFRESH_TOKENS.values().removeIf(access::equals);
    }

    private static void remove(Account account) {
        ACCOUNTS.remove(account.userKey);
        for (Iterator<Map.Entry<String, String>> it = ACCESS_TOKENS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> token = it.next();
            if (token.getValue().equals(account.userKey)) {
                REFRESH_TOKENS.values().removeIf(token.getKey()::equals);
                it.remove();
            }
        }
        for (Account other : ACCOUNTS.values())
            other.friends.remove(account.userKey);
    }

    /** Moves what drop has into keep; drop's tokens then stand for keep, and drop is gone. */
    private static void merge(Account keep, Account drop) {
        for (Map.Entry<Integer, String> service : drop.services.entrySet()) {
            if (!keep.services.containsKey(service.getKey())) {
                keep.services.put(service.getKey(), service.getValue());
                if (service.getKey() == EMAIL)
                    keep.password = drop.password;
            }
        }
        keep.devices.addAll(drop.devices);
        for (Map.Entry<String, Integer> friend : drop.friends.entrySet()) {
            if (!friend.getKey().equals(keep.userKey))
                keep.friends.putIfAbsent(friend.getKey(), friend.getValue());
        }
        for (Map.Entry<String, Map<String, JSONObject>> game : drop.characters.entrySet()) {
            Map<String, JSONObject> characters = keep.characters.get(game.getKey());
            if (characters == null)
                keep.characters.put(game.getKey(), new LinkedHashMap<>(game.getValue()));
            else
                for (Map.Entry<String, JSONObject> character : game.getValue().entrySet())
                    characters.putIfAbsent(character.getKey(), character.getValue());
        }
        ACCOUNTS.remove(drop.userKey);
        for (Map.Entry<String, String> token : ACCESS_TOKENS.entrySet()) {
            if (token.getValue().equals(drop.userKey))
                token.setValue(keep.userKey);
        }
        for (Account other : ACCOUNTS.values()) {
            Integer status = other.friends.remove(drop.userKey);
            if (status != null && other != keep)
                other.friends.putIfAbsent(keep.userKey, status);
        }
    }

    private static int toInt(String v) throws PlatformServer.ApiError {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new PlatformServer.ApiError(-109, "INVALID_PARAMETER");
        }
    }

    private static String required(PlatformServer.Call c, String name) throws PlatformServer.ApiError {
        String v = value(c, name);
        if (v.isEmpty())
            throw new PlatformServer.ApiError(-109, "INVALID_PARAMETER_" + name);
        return v;
    }
}
