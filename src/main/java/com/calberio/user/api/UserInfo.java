package com.calberio.user.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud user, read from a server reply. A sign-in reply carries {"result":{"token","user":{..}}};
 * a bind reply carries the user alone as "result" and no token, which the caller puts back.
 * toJson() writes the sign-in form, so a stored user reads back through the same constructor.
 */
public class UserInfo {

    private String token = "";
    private String userId = "";
    private String userName = "";
    private String avatar = "null";
    private String email = "";
    private String mobile = "";
    private String qId = "";
    private String weId = "";
    private String fId = "";
    private String tId = "";
    /** Kept as the client reads it: true hides "change password" (no password set yet). */
    private boolean password_had_set;
    private JSONArray binds = new JSONArray();

    /**
     * @param body     the whole reply body
     * @param bindReply false for a sign-in reply (result holds token and user), true for a bind
     *                  reply (result is the user)
     */
    public UserInfo(final String body, final boolean bindReply) {
        if (body == null) {
            return;
        }
        try {
            final JSONObject result = new JSONObject(body).optJSONObject("result");
            if (result == null) {
                return;
            }
            final JSONObject user;
            if (bindReply) {
                user = result;
            } else {
                token = result.optString("token");
                user = result.optJSONObject("user");
            }
            if (user == null) {
                return;
            }
            userId = user.optString("userId");
            userName = user.optString("userName");
            // A JSON null reads as the text "null", which the screens take as "no avatar".
            avatar = user.optString("avatar", "null");
            email = user.optString("email");
            mobile = user.optString("mobile");
            qId = user.optString("qId");
            weId = user.optString("weId");
            fId = user.optString("fId");
            tId = user.optString("tId");
            password_had_set = user.optBoolean("password_had_set");
            final JSONArray list = user.optJSONArray("binds");
            if (list != null) {
                binds = list;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /** The sign-in reply form of this user, read back by {@link #UserInfo(String, boolean)}. */
    String toJson() {
        try {
            final JSONObject user = new JSONObject();
            user.put("userId", userId);
            user.put("userName", userName);
            user.put("avatar", avatar);
            user.put("email", email);
            user.put("mobile", mobile);
            user.put("qId", qId);
            user.put("weId", weId);
            user.put("fId", fId);
            user.put("tId", tId);
            user.put("password_had_set", password_had_set);
            user.put("binds", binds);
            final JSONObject result = new JSONObject();
            result.put("token", token);
            result.put("user", user);
            return new JSONObject().put("result", result).toString();
        } catch (final JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * The bind entry of a type (0 phone, 1 QQ, 2 WeChat, 3 e-mail, 4 Facebook, 5 Twitter), or null
     * when the user has none.
     */
    public BindInfo getBindInfoByType(final int type) {
        for (int i = 0; i < binds.length(); i++) {
            final JSONObject bind = binds.optJSONObject(i);
            if (bind != null && bind.optInt("type", -1) == type) {
                return new BindInfo(type, bind.optString("headUrl"), bind.optString("name"));
            }
        }
        return null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    /** Never null: "null" when there is no avatar. */
    public String getAvatar() {
        return avatar == null ? "null" : avatar;
    }

    public void setAvatar(final String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public String getqId() {
        return qId;
    }

    public void setqId(final String qId) {
        this.qId = qId;
    }

    public String getWeId() {
        return weId;
    }

    public void setWeId(final String weId) {
        this.weId = weId;
    }

    public String getfId() {
        return fId;
    }

    public void setfId(final String fId) {
        this.fId = fId;
    }

    public String gettId() {
        return tId;
    }

    public void settId(final String tId) {
        this.tId = tId;
    }

    public boolean isPassword_had_set() {
        return password_had_set;
    }

    public void setPassword_had_set(final boolean password_had_set) {
        this.password_had_set = password_had_set;
    }

    /** One bound sign-in: its type (as in getBindInfoByType), the name and picture it shows. */
    public static class BindInfo {

        private final int type;
        private final String headUrl;
        private final String name;

        BindInfo(final int type, final String headUrl, final String name) {
            this.type = type;
            this.headUrl = headUrl;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getHeadUrl() {
            return headUrl;
        }

        public String getName() {
            return name;
        }
    }
}
