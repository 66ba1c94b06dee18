/*
 * Trades the current access token for a fresh one by POSTing to the tokens path with a form that
 * asks for a long expiration. The current token is sent as a bearer Authorization header. The
 * reply has the same shape as the device token reply, and its expiry is converted to milliseconds.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

public final class RenewTokenRequest extends UrlEncodedPostApiRequest<RenewTokenRequest.Response> {

    private final String accessToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        return baseUrl + "/tokens";
    }

    @Override
    protected void setupHeaders(HttpHeaders headers) {
        super.setupHeaders(headers);
        // The base headers are set first, then the Authorization value "bearer " plus the token.
        headers.setAuthorization("bearer " + accessToken);
    }

    public RenewTokenRequest(Context context, String accessToken) {
        super(context, Response.class);
        this.accessToken = accessToken;
    }

    @Override
    protected void setupUrlEncodedParameters(Map<String, Object> urlEncodedParameters) {
        urlEncodedParameters.put("expiration", "long");
    }

    public static class Response {
        @Key
        private String userId;
        @Key
        private String accessToken;
        @Key
        private long expiresAt;

        public String getUserId() {
            return userId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public long getExpiresAt() {
            // Converts seconds to milliseconds, so 86400 becomes 86400000.
            return expiresAt * 1000;
        }
    }
}
