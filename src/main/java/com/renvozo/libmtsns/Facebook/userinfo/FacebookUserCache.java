/*
 * Stores a user's profile JSON, its save time, an access token and a user name in one
 * shared-preferences file, and turns the stored JSON back into a FacebookUser. saveUserInfo writes
 * the JSON together with the current time, which isUserInfoExpired later compares against a
 * lifetime. getUserInfo reads the JSON back through parseUserInfo. Every method opens the same
 * preferences file by name, so clearCache wipes all of these values at once.
 */
package com.renvozo.libmtsns.Facebook.userinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.libmtsns.Facebook.model.FacebookUser;
import com.renvozo.libmtsns.framwork.util.PreferencesUtil;
import com.renvozo.libmtsns.framwork.util.SNSLog;

import org.json.JSONObject;

public class FacebookUserCache {

    /**
     * Returns null for a null or empty string, and also when the JSON is malformed or lacks a
     * string id or name; otherwise returns a filled FacebookUser.
     */
    public static FacebookUser parseUserInfo(String userInfoJson) {
        JSONObject json;
        FacebookUser data = null;
        if (!TextUtils.isEmpty(userInfoJson)) {
            data = new FacebookUser();
            try {
                json = new JSONObject(userInfoJson);
                data.id = json.getString("id");
                data.name = json.getString("name");
                String sex = json.optString("gender", null);
                // A missing or empty gender maps to "1", "male" maps to "1", and any other value
                // maps to "2".
                data.gender = TextUtils.isEmpty(sex) ? "1" : sex.equals("male") ? "1" : "2";
                data.link = json.optString("link");
                // optString yields the location as text, which is parsed again as an object; an
                // object without id or name makes the whole parse fail and return null.
                String location = json.optString("location", null);
                if (!TextUtils.isEmpty(location)) {
                    JSONObject locJson = new JSONObject(location);
                    data.locationId = locJson.getString("id");
                    String locStr = locJson.getString("name");
                    if (!TextUtils.isEmpty(locStr)) {
                        // The location name splits on comma-space, so "Paris, France" gives city
                        // Paris and region France; a name without the separator sets only city.
                        String[] locInfo = locStr.split(", ");
                        if (locInfo != null && locInfo.length > 0) {
                            data.city = locInfo[0];
                            if (locInfo.length > 1) {
                                data.region = locInfo[1];
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SNSLog.d(e.toString());
                // Any parse failure discards the partly filled object rather than returning it.
                data = null;
            }
        }
        return data;
    }

    /**
     * lifetimeSeconds is the cache lifetime in seconds. With no stored time the last refresh reads as 0, so a
     * never-saved cache counts as expired.
     */
    public static boolean isUserInfoExpired(Context context, long lifetimeSeconds) {
        SharedPreferences preferences = PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768);
        long lastRefreshTime = preferences.getLong("USERINFO_UPDATE_TIME", 0);
        long elapsed = System.currentTimeMillis() - lastRefreshTime;
        // the clock went backwards: reset the stored time and treat the cache as expired
        if (elapsed < 0) {
            preferences.edit().putLong("USERINFO_UPDATE_TIME", System.currentTimeMillis()).commit();
            return true;
        }
        // For example, lifetimeSeconds = 3600 expires once more than 3,600,000 ms have passed.
        return elapsed > lifetimeSeconds * 1000;
    }

    /**
     * Returns null when no profile was saved, since parseUserInfo then receives null.
     */
    public static FacebookUser getUserInfo(Context context) {
        return parseUserInfo(PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).getString("USERINFO", null));
    }

    public static String getUserName(Context context) {
        return PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).getString("userName", "");
    }

    /**
     * Saving stamps the current time, so isUserInfoExpired measures age from this write; returns
     * whether the commit succeeded.
     */
    public static boolean saveUserInfo(Context context, String userInfoJson) {
        SharedPreferences.Editor editor = PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).edit();
        editor.putString("USERINFO", userInfoJson);
        editor.putLong("USERINFO_UPDATE_TIME", System.currentTimeMillis());
        return editor.commit();
    }

    public static void saveAccessToken(Context context, String accessToken) {
        // A null context or a null token is silently ignored.
        if (context != null && accessToken != null) {
            PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).edit().putString("access_token", accessToken).commit();
        }
    }

    public static void saveUserName(Context context, String userName) {
        PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).edit().putString("userName", userName).commit();
    }

    /**
     * Removes every key in this preferences file, not only the profile, so the token and user name
     * are lost too.
     */
    public static void clearCache(Context context) {
        if (context != null) {
            PreferencesUtil.getSharedPreferences(context, "com_facebook_sdk_android", 32768).edit().clear().commit();
        }
    }
}
