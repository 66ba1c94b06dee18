/*
 * Carries a user's access token, its expiry in milliseconds since the epoch and the user id.
 * serialize and deserialize turn them into one JSON text and back, so the token can travel as a
 * single String. A JSON error in either direction is rethrown unchecked.
 */
package eu.welvador.sdk4game.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's access token with its expiry (ms since the epoch), passed between apps as one String.
 */
public class AuthToken {
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String EXPIRES_AT = "expiresAt";
    private static final String USER_ID = "userId";

    private final String accessToken;
    private final long expiresAt;
    private final String userId;

    public AuthToken(String accessToken, long expiresAt, String userId) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.userId = userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getUserId() {
        return userId;
    }

    public String serialize() {
        try {
            return new JSONObject()
                    .put(ACCESS_TOKEN, accessToken)
                    .put(EXPIRES_AT, expiresAt)
                    .put(USER_ID, userId)
                    .toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs all three keys, with expiresAt readable as a number. A missing key, or text that isn't
     * JSON, ends in a RuntimeException wrapping the JSONException.
     */
    public static AuthToken deserialize(String serialized) {
        try {
            JSONObject json = new JSONObject(serialized);
            return new AuthToken(json.getString(ACCESS_TOKEN), json.getLong(EXPIRES_AT), json.getString(USER_ID));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
