/*
 * Requests a sign-in code for one user and app by POSTing to a path that carries both ids. The
 * reply holds the code and a signature, and the token reaches the base class through
 * getAccessToken.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.HttpContent;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.PostApiRequest;

public final class GetSignInCodeRequest extends PostApiRequest<GetSignInCodeRequest.Response> {

    private final String accessToken;
    private final String userId;
    private final String appId;

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    protected String getUrl() {
        return baseUrl + "/users/" + userId + "/apps/" + appId + "/sign-in-codes";
    }

    @Override
    protected HttpContent getContent() {
        // Returns null instead of a body, because every input the request needs is already in the
        // path or the token.
        return null;
    }


    public GetSignInCodeRequest(Context context, String accessToken, String userId, String appId) {
        super(context, Response.class);
        this.accessToken = accessToken;
        this.userId = userId;
        this.appId = appId;
    }

    public static class Response {
        @Key
        private String signature;
        @Key
        private String signInCode;

        public String getSignInCode() {
            return signInCode;
        }

        public String getSignature() {
            return signature;
        }
    }
}
