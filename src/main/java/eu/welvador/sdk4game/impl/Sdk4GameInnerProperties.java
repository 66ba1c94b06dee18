/*
 * Keeps this device's sign-in state in one private SharedPreferences file. setAccessTokenInfo
 * writes the user id, token, expiry and device-user flag together, and the getters read them back
 * one by one. The class also makes and keeps the device id, and builds the sign-in page address
 * from string resources.
 */
package eu.welvador.sdk4game.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.util.EnumSet;
import java.util.UUID;

/**
 * The stored sign-in state of this device, and the sign-in page's address.
 */
public class Sdk4GameInnerProperties {
    private static final String PREFERENCES = "sdk4game";
    private static final String USER_ID = "userId";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String EXPIRATION_TIME = "accessTokenExpirationTime";
    private static final String IS_EMBRYO = "isEmbryo";
    private static final String IDENTIFIER_FOR_VENDOR = "identifierForVendor";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getUserId(Context context) {
        return preferences(context).getString(USER_ID, null);
    }

    public static String getAccessToken(Context context) {
        return preferences(context).getString(ACCESS_TOKEN, null);
    }

    /**
     * Returns 0 when nothing was stored, so isAccessTokenExpired is then true.
     */
    public static long getAccessTokenExpirationTime(Context context) {
        return preferences(context).getLong(EXPIRATION_TIME, 0);
    }

    /**
     * Has three outcomes: null if the flag was never written, otherwise the stored value.
     */
    public static Boolean isEmbryo(Context context) {
        SharedPreferences preferences = preferences(context);
        return preferences.contains(IS_EMBRYO) ? preferences.getBoolean(IS_EMBRYO, false) : null;
    }

    public static boolean isAccessTokenExpired(Context context) {
        return getAccessTokenExpirationTime(context) < System.currentTimeMillis();
    }

    /**
     * apply makes the values visible to the getters at once and writes the file in the background.
     * A null user id or token removes that key, as SharedPreferences does for a null String.
     */
    public static void setAccessTokenInfo(Context context, String userId, String accessToken, long expiresAtMs, boolean isEmbryo) {
        preferences(context).edit()
                .putString(USER_ID, userId)
                .putString(ACCESS_TOKEN, accessToken)
                .putLong(EXPIRATION_TIME, expiresAtMs)
                .putBoolean(IS_EMBRYO, isEmbryo)
                .apply();
    }

    /**
     * A random id, made on first use and kept, that names this device to the service.
     */
    public static String getIdentifierForVendor(Context context) {
        SharedPreferences preferences = preferences(context);
        String id = preferences.getString(IDENTIFIER_FOR_VENDOR, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(IDENTIFIER_FOR_VENDOR, id).apply();
        }
        return id;
    }

    /**
     * Example: with appId 4041 and states {NewUser, NoEmbryo}, the configured url gets
     * ?appId=4041&deviceId=<id>&state=NewUser%2CNoEmbryo. EnumSet keeps the enum's declaration
     * order, and the comma is percent-encoded.
     */
    public static String getWebViewUrl(Context context, String appId, String deviceId, EnumSet<WebViewState> states) {
        Uri.Builder url = Uri.parse(getSetting(context, "sdk4game_webview_url")).buildUpon()
                .appendQueryParameter("appId", appId)
                .appendQueryParameter("deviceId", deviceId);
        // An empty set adds no state parameter at all.
        if (!states.isEmpty()) {
            url.appendQueryParameter("state", TextUtils.join(",", states));
        }
        return url.build().toString();
    }

    /**
     * Resolves the string resource by name at run time. A name with no resource gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public static String getSetting(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
