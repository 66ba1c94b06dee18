/*
 * Holds an immutable access token with its expiry, its granted permissions and the time it was
 * stored, built from the extras a native login returns. createFromNativeLogin reads the token, the
 * permission list and the expiry from the Bundle, turning the expiry into a Date. createNew falls
 * back to an empty, already expired token when the token string is missing or the expiry can't be
 * read.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FacebookAccessToken {
    /**
     * Captured once when the class loads, so every empty token shares the same refresh time.
     */
    private static final Date DEFAULT_LAST_REFRESH_TIME = new Date();
    /**
     * The earliest representable Date, so any comparison with the current time treats it as
     * expired.
     */
    private static final Date ALREADY_EXPIRED_EXPIRATION_TIME = new Date(Long.MIN_VALUE);

    private final Date expires;
    private final List<String> permissions;
    private final String token;
    private final Date lastRefresh;

    FacebookAccessToken(String token, Date expires, List<String> permissions, Date lastRefresh) {
        // A null list becomes an empty one, and the stored list is wrapped unmodifiable so it
        // can't be changed through getPermissions.
        List<String> nonNullPermissions = permissions == null ? Collections.<String>emptyList() : permissions;

        this.expires = expires;
        this.permissions = Collections.unmodifiableList(nonNullPermissions);
        this.token = token;
        this.lastRefresh = lastRefresh;
    }

    public String getToken() {
        return this.token;
    }

    public Date getExpires() {
        return this.expires;
    }

    public List<String> getPermissions() {
        return this.permissions;
    }

    public Date getLastRefresh() {
        return this.lastRefresh;
    }


    static FacebookAccessToken createEmptyToken(List<String> permissions) {
        return new FacebookAccessToken("", ALREADY_EXPIRED_EXPIRATION_TIME, permissions, DEFAULT_LAST_REFRESH_TIME);
    }

    public static FacebookAccessToken createFromNativeLogin(Bundle bundle) {
        Date expires = getBundleLongAsDate(bundle, "com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH", new Date(0L));
        ArrayList<String> permissions = bundle.getStringArrayList("com.facebook.platform.extra.PERMISSIONS");
        String token = bundle.getString("com.facebook.platform.extra.ACCESS_TOKEN");
        return createNew(permissions, token, expires);
    }

    private static FacebookAccessToken createNew(List<String> requestedPermissions, String accessToken, Date expires) {
        // A real token needs a non-empty string and a non-null expiry; otherwise an empty token
        // keeps only the requested permissions.
        return !isNullOrEmpty(accessToken) && expires != null ? new FacebookAccessToken(accessToken, expires, requestedPermissions, new Date()) : createEmptyToken(requestedPermissions);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns null when the bundle is null, when the value is neither a Long nor a String, or when
     * the String does not parse as a long.
     */
    private static Date getBundleLongAsDate(Bundle bundle, String key, Date dateBase) {
        if (bundle == null) {
            return null;
        } else {
            Object secondsObject = bundle.get(key);
            long secondsFromBase;
            if (secondsObject instanceof Long) {
                secondsFromBase = (Long) secondsObject;
            } else {
                if (!(secondsObject instanceof String)) {
                    return null;
                }

                try {
                    secondsFromBase = Long.parseLong((String) secondsObject);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            // Zero seconds means no expiry and maps to the latest Date. Otherwise the seconds are
            // added to dateBase, so with the epoch base used above, 100 gives Date(100000).
            return secondsFromBase == 0L ? new Date(Long.MAX_VALUE) : new Date(dateBase.getTime() + 1000L * secondsFromBase);
        }
    }
}
