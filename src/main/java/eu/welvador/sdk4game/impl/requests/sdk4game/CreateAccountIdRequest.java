/*
 * Creates an account for one user within one app by POSTing a url-encoded form to that user's
 * accounts path. The user id goes into the path and the app id into the form. The token reaches
 * the base class through getAccessToken.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.UrlEncodedPostApiRequest;

import java.util.Map;

public final class CreateAccountIdRequest extends UrlEncodedPostApiRequest<CreateAccountIdRequest.Response> {
    private final String appId;
    private final String userId;
    private final String accessToken;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        return baseUrl + "/users/" + userId + "/accounts";
    }

    public CreateAccountIdRequest(Context context, String appId, String userId, String accessToken) {
        super(context, Response.class);
        this.appId = appId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    @Override
    protected void setupUrlEncodedParameters(Map<String, Object> urlEncodedParameters) {
        urlEncodedParameters.put("appId", appId);
    }

    public static class Response {
        @Key
        private String accountId;

        public String getAccountId() {
            return accountId;
        }
    }
}
