/*
 * Obtains a user id and access token for a device that has no other identity. It POSTs to the
 * tokens path with an Authorization header built from the device identifier and a form that asks
 * for a long expiration. The expiry in the reply is converted from seconds to milliseconds when it
 * is read.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

public final class EmbryoAuthRequest extends UrlEncodedPostApiRequest<EmbryoAuthRequest.Response> {

    private final String identifierForVendor;

    @Override
    protected String getUrl() {
        return baseUrl + "/tokens";
    }

    public EmbryoAuthRequest(Context context, String identifierForVendor) {
        super(context, Response.class);
        this.identifierForVendor = identifierForVendor;
    }

    @Override
    protected void setupHeaders(HttpHeaders headers) {
        super.setupHeaders(headers);
        // The base headers are set first, then the Authorization value is the device identifier
        // prefixed with "embryo android-".
        headers.setAuthorization("embryo android-" + identifierForVendor);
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
            // expiresAt arrives in seconds, so multiplying by 1000 gives milliseconds, e.g. 1500
            // becomes 1500000.
            return expiresAt * 1000;
        }
    }
}
