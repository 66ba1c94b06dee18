/*
 * Registers a device as a new user by POSTing a small JSON body that names the device identity. It
 * reads back the numeric user id that the service assigns.
 */
package eu.welvador.sdk4game.impl.requests.sdk4game;

import android.content.Context;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.util.Key;

import eu.welvador.sdk4game.impl.requests.base.PostApiRequest;

import java.nio.charset.Charset;

public final class EmbryoRegisterRequest extends PostApiRequest<EmbryoRegisterRequest.Response> {

    private final String identifierForVendor;

    @Override
    protected String getUrl() {
        return baseUrl + "/users";
    }

    public EmbryoRegisterRequest(Context context, String identifierForVendor) {
        super(context, Response.class);
        this.identifierForVendor = identifierForVendor;
    }

    @Override
    protected HttpContent getContent() {
        // The identity is "embryo:android-" plus the identifier. It is encoded as UTF-8 bytes and
        // sent with the service's own content type rather than plain JSON.
        final String json = "{\"identity\":\"embryo:android-" + identifierForVendor + "\"}";
        Charset utf8 = Charset.forName("UTF8");
        return new ByteArrayContent("application/vnd+identified-user.json", json.getBytes(utf8));
    }

    public static class Response {
        @Key
        private long userId;

        public long getUserId() {
            return userId;
        }
    }
}
