/*
 * Parses the key-value parameters of a login reply into a token object and tells whether that
 * token has expired. tokenFromParameters returns null for null or empty input, or when any field
 * fails to parse.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import java.util.Map;

public class VkontakteAccessToken {
    public String accessToken = null;
    public int expiresIn = 0;
    public String userId = null;
    public String secret = null;
    public boolean httpsRequired = false;
    public long created = 0;

    public static final String
            ACCESS_TOKEN = "access_token",
            EXPIRES_IN = "expires_in",
            USER_ID = "user_id",
            SECRET = "secret",
            HTTPS_REQUIRED = "https_required",
            CREATED = "created";

    private VkontakteAccessToken() {
    }

    public static VkontakteAccessToken tokenFromParameters(Map<String, String> parameters) {
        if (parameters == null || parameters.size() == 0) {
            return null;
        }
        VkontakteAccessToken token = new VkontakteAccessToken();
        boolean success = true;
        try {
            token.accessToken = parameters.get(ACCESS_TOKEN);
            // A missing or non-numeric expires_in throws NumberFormatException, which the catch
            // turns into a null result.
            token.expiresIn = Integer.parseInt(parameters.get(EXPIRES_IN));
            token.userId = parameters.get(USER_ID);
            token.secret = parameters.get(SECRET);

            token.httpsRequired = false;
            if (parameters.containsKey(HTTPS_REQUIRED)) {
                token.httpsRequired = parameters.get(HTTPS_REQUIRED).equals("1");
            }

            // created is read as milliseconds; without it, the parse time is used.
            if (parameters.containsKey(CREATED))
                token.created = Long.parseLong(parameters.get(CREATED));
            else
                token.created = System.currentTimeMillis();

        } catch (Exception e) {
            success = false;
        }

        return success ? token : null;
    }

    public boolean isExpired() {
        // expiresIn is in seconds, and the 1000L makes the product a long; a value of zero or less
        // never expires. With created 1000000 and expiresIn 3600, the token counts as expired once
        // the clock passes 4600000.
        return expiresIn > 0 && expiresIn * 1000L + created < System.currentTimeMillis();
    }

}
