/*
 * Stand-in for the social sign-in SDK's entry point (the SDK is served by no registry). It signs
 * in to a test identity of each platform, on the device and without network: the identity (a
 * stable user id per platform) is made on first use and kept in the app's preferences; an
 * authorization (an access token with its expiry) is issued when a profile is asked for and
 * none is held, and deleteOauth removes it. Answers reach the listener on the main thread, after
 * onStart, as the SDK's do, and carry the profile keys the SDK gives for that platform.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;
    /** Lifetime of an issued authorization, in seconds (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 3600;
    private static final String PREFS = "umeng_standin_auth";

    private static UMShareAPI instance;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /**
     * Answers with the platform profile of the test identity, authorizing it first if no
     * authorization is held.
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> profile = profile(platform);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_PROFILE, profile);
            }
        });
    }

    /**
     * Removes the authorization held for the platform; the identity stays.
     */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        String key = platform.name();
        prefs.edit().remove(key + ".token").remove(key + ".secret").remove(key + ".refresh")
                .remove(key + ".expires").apply();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /**
     * The SDK takes the result of a platform's own sign-in screen here. The stand-in opens no
     * such screen, so there is nothing to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Drops answers not yet delivered (the screen that asked is going away).
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    private synchronized Map<String, String> profile(SHARE_MEDIA platform) {
        String key = platform.name();
        String uid = prefs.getString(key + ".uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs.edit().putString(key + ".uid", uid).apply();
        }
        long expires = prefs.getLong(key + ".expires", 0);
        if (prefs.getString(key + ".token", null) == null || expires <= System.currentTimeMillis()) {
            expires = System.currentTimeMillis() + EXPIRES_IN * 1000;
            prefs.edit()
                    .putString(key + ".token", newToken())
                    .putString(key + ".secret", newToken())
                    .putString(key + ".refresh", newToken())
                    .putLong(key + ".expires", expires)
                    .apply();
        }
        String token = prefs.getString(key + ".token", null);
        String secret = prefs.getString(key + ".secret", null);
        String refresh = prefs.getString(key + ".refresh", null);
        long expiresIn = Math.max(0, (expires - System.currentTimeMillis()) / 1000);
        String name = label(platform) + " user " + uid.substring(uid.length() - 6);
        Locale locale = Locale.getDefault();

        Map<String, String> map = new HashMap<String, String>();
        switch (platform) {
            case QQ:
                map.put("openid", uid);
                map.put("access_token", token);
                map.put("expires_in", String.valueOf(expiresIn));
                map.put("gender", "男");
                map.put("name", name);
                map.put("profile_image_url", "");
                break;
            case WEIXIN:
                map.put("openid", uid);
                map.put("unionid", "U" + uid);
                map.put("access_token", token);
                map.put("refreshToken", refresh);
                map.put("expires_in", String.valueOf(expiresIn));
                map.put("gender", "男");
                map.put("name", name);
                map.put("profile_image_url", "");
                map.put("country", locale.getCountry());
                map.put("province", "");
                map.put("city", "");
                map.put("language", locale.toString());
                break;
            case FACEBOOK:
                map.put("uid", uid);
                map.put("linkUri", "");
                map.put("accessToken", token);
                map.put("name", name);
                map.put("profilePictureUri", "");
                // The layout of Date.toString with a numeric zone, as the SDK gives it.
                map.put("expiration", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(expires)));
                break;
            case TWITTER:
                map.put("usid", uid);
                map.put("access_token", token);
                map.put("access_token_secret", secret);
                map.put("name", name);
                break;
        }
        return map;
    }

    private static String label(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
                return "WeChat";
            case FACEBOOK:
                return "Facebook";
            case TWITTER:
                return "Twitter";
            default:
                return "QQ";
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
