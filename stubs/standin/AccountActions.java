package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Stand-in for the server's sign-in part: accounts, verify codes, passwords, the profile
 * (userdata / memberinfoedit with the avatar file) and the older care-account binding. A plain
 * stand-in over the accounts it stores: a verify code it issues is written to its log and is
 * accepted once.
 */
public class AccountActions {
    private static final Map<ApiServer, AccountActions> BY_SERVER = new WeakHashMap<>();

    /** Accounts by user id: username, password and the profile fields the app sends. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Verify codes issued, by mobile (or e-mail). */
    public final Map<String, String> codes = new LinkedHashMap<>();
    /** Avatar files sent with memberinfoedit, by user id. */
    public final Map<String, byte[]> avatars = new LinkedHashMap<>();
    /** Care accounts bound by each user: care id -> {care_id, userid, mem_name}. */
    public final Map<String, Map<String, JSONObject>> careMembers = new LinkedHashMap<>();
    private final Map<String, Boolean> resetAllowed = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 1001;
    private int nextCareId = 1;

    /** The account store of a server started for the app. */
    public static AccountActions of(ApiServer server) {
        return BY_SERVER.get(server);
    }

    /** Adds an account as the server already holds it; returns its user id. */
    public synchronized String addAccount(String username, String password) throws JSONException {
        String uid = String.valueOf(nextId++);
        accounts.put(uid, new JSONObject().put("id", uid).put("mem_username", username)
                .put("mem_mobile", username).put("password", password).put("mem_name", "")
                .put("mem_sex", "1").put("mem_type", "1").put("mem_birth", "").put("mem_headpic", "")
                .put("men_shengao", "").put("men_tizhong", "").put("tnb_leixing", 0).put("tnb_shijian", ""));
        return uid;
    }

    private JSONObject findByUsername(String username) {
        for (JSONObject account : accounts.values()) {
            if (account.optString("mem_username").equals(username)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject account(Map<String, String> params) throws JSONException {
        JSONObject account = accounts.get(params.get("userid"));
        if (account == null) {
            throw new JSONException("用户不存在");
        }
        return account;
    }

    /** A code is accepted once: it is used up by the first request that gives it. */
    private void useCode(String mobile, String verify) throws JSONException {
        String code = codes.get(mobile);
        if (code == null || !code.equals(verify)) {
            throw new JSONException("验证码错误");
        }
        codes.remove(mobile);
    }

    static void register(ApiServer s) {
        final AccountActions store = new AccountActions();
        synchronized (BY_SERVER) {
            BY_SERVER.put(s, store);
        }
        String login = "action/json/login.jsp";
        s.on(login, "getverify", (params, reply) -> {
            synchronized (store) {
                String mobile = params.get("mobile");
                boolean exists = store.findByUsername(mobile) != null;
                // opt 1: a new account (registration); opt 2: an existing one (forgot password)
                if ("1".equals(params.get("opt")) && exists) {
                    throw new JSONException("该账号已注册");
                }
                if ("2".equals(params.get("opt")) && !exists) {
                    throw new JSONException("该账号未注册");
                }
                // Six digits, zero-padded, so 42 gives 000042; the code is only printed to
                // standard output and kept in codes.
                String code = String.format("%06d", store.random.nextInt(1000000));
                store.codes.put(mobile, code);
                System.out.println("[ApiServer] verify code for " + mobile + ": " + code);
                reply.put("msg", "验证码已发送");
            }
        });
        s.on(login, "mobilereg", (params, reply) -> {
            synchronized (store) {
                String mobile = params.get("mobile");
                if (store.findByUsername(mobile) != null) {
                    throw new JSONException("该账号已注册");
                }
                store.useCode(mobile, params.get("verify"));
                String uid = store.addAccount(mobile, params.get("password"));
                reply.put("userid", uid).put("msg", "注册成功");
            }
        });
        s.on(login, "login", (params, reply) -> {
            synchronized (store) {
                JSONObject account = store.findByUsername(params.get("username"));
                if (account == null || !account.getString("password").equals(params.get("password"))) {
                    throw new JSONException("用户名或密码错误");
                }
                reply.put("msg", "登录成功").put("userid", account.getString("id"))
                        .put("mem_headpic", account.optString("mem_headpic"))
                        .put("mem_name", account.optString("mem_name"))
                        .put("mem_sex", account.optString("mem_sex"))
                        .put("mem_type", account.optString("mem_type"))
                        .put("mem_username", account.optString("mem_username"));
            }
        });
        s.on(login, "getpwd", (params, reply) -> {
            synchronized (store) {
                JSONObject account = store.findByUsername(params.get("mobile"));
                if (account == null) {
                    throw new JSONException("该账号未注册");
                }
                store.useCode(params.get("mobile"), params.get("verify"));
                store.resetAllowed.put(account.getString("id"), true);
                reply.put("userid", Integer.parseInt(account.getString("id"))).put("msg", "验证成功，请设置新密码");
            }
        });
        s.on(login, "memberSetPwdByVerify", (params, reply) -> {
            synchronized (store) {
                // only after getpwd verified the code for this user, once
                if (store.resetAllowed.remove(params.get("userid")) == null) {
                    throw new JSONException("请先验证");
                }
                store.account(params).put("password", params.get("password"));
                reply.put("msg", "密码已重置");
            }
        });
        s.on(login, "setpwd", (params, reply) -> {
            synchronized (store) {
                JSONObject account = store.account(params);
                if (!account.getString("password").equals(params.get("password_old"))) {
                    throw new JSONException("原密码错误");
                }
                account.put("password", params.get("password"));
                reply.put("msg", "密码修改成功");
            }
        });
        s.on("action/json/userdata.jsp", "userdata", (params, reply) -> {
            synchronized (store) {
                // Copies the account through its JSON text, so removing password leaves the stored
                // account unchanged.
                JSONObject profile = new JSONObject(store.account(params).toString());
                profile.remove("password");
                reply.put("jsonarray", new JSONArray().put(profile));
            }
        });
        s.on(login, "memberinfoedit", (params, reply) -> {
            synchronized (store) {
                JSONObject account = store.account(params);
                for (String key : new String[]{"mem_name", "mem_sex", "mem_birth", "men_tizhong", "men_shengao",
                        "mem_province", "mem_city", "mem_area", "mem_mobile", "tnb_leixing", "tnb_shijian"}) {
                    if (params.containsKey(key)) {
                        account.put(key, params.get(key));
                    }
                }
                byte[] picture = s.file("img0");
                if (picture != null) {
                    store.avatars.put(account.getString("id"), picture);
                    // The avatar is served back from this same server under its MD5, and
                    // mem_headpic becomes that loopback URL.
                    String path = "pictures/" + ApiServer.md5(picture) + ".jpg";
                    s.serveFile(path, picture);
                    account.put("mem_headpic", s.getBaseUrl() + "/" + path);
                }
                reply.put("imgpath", account.optString("mem_headpic")).put("msg", "保存成功");
            }
        });
        String care = "action/json/bloodglucose.jsp";
        s.on(care, "setCareMember", (params, reply) -> {
            synchronized (store) {
                store.account(params);
                JSONObject cared = store.findByUsername(params.get("username"));
                if (cared == null || !cared.getString("password").equals(params.get("password"))) {
                    throw new JSONException("账号或密码错误");
                }
                String careId = String.valueOf(store.nextCareId++);
                String name = cared.optString("mem_name");
                store.careMembers.computeIfAbsent(params.get("userid"), k -> new LinkedHashMap<>())
                        .put(careId, new JSONObject().put("care_id", careId).put("userid", cared.getString("id"))
                                .put("mem_name", name.isEmpty() ? cared.getString("mem_username") : name));
                reply.put("care_id", careId).put("msg", "绑定成功");
            }
        });
        s.on(care, "setCareEdit", (params, reply) -> {
            synchronized (store) {
                Map<String, JSONObject> members = store.careMembers.get(params.get("userid"));
                JSONObject member = members == null ? null : members.get(params.get("care_id"));
                if (member == null) {
                    throw new JSONException("关怀账号不存在");
                }
                member.put("mem_name", params.get("mem_name"));
                reply.put("msg", "修改成功");
            }
        });
    }
}
