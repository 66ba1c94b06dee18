/*
 * Fetches the current user's id and email from the Graph "me" endpoint for a token obtained at
 * login. It reuses the GET handling of the base class and supplies only the URL and one extra
 * query parameter.
 */
package eu.welvador.sdk4game.impl.requests.facebook;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.GetApiRequest;
import eu.welvador.sdk4game.impl.socialnetworks.FacebookAccessToken;

public final class MeRequest extends GetApiRequest<MeRequest.Response> {

    private final FacebookAccessToken accessToken;

    public MeRequest(Context context, FacebookAccessToken accessToken) {
        super(context, Response.class);
        this.accessToken = accessToken;
    }

    @Override
    protected String getUrl() {
        return "https://graph.facebook.com/me";
    }

    @Override
    protected void setupUrlParameters(GenericUrl url) {
        // The base parameters are set first so they stay in place, and then the token is added
        // under access_token.
        super.setupUrlParameters(url);
        url.set("access_token", accessToken.getToken());
    }

    public static class Response {
        @Key
        private String id;
        @Key
        private String email;

        public String getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }
    }
}
