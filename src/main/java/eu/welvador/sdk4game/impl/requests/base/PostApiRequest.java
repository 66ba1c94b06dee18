/*
 * Base for calls sent as POST. The body comes from getContent, asked for once each time execute
 * builds the request; the url and headers still follow ApiRequest.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import java.io.IOException;

public abstract class PostApiRequest<T> extends ApiRequest<T> {

    protected PostApiRequest(Context context, Class<T> responseClass) {
        super(context, responseClass);
    }

    protected abstract HttpContent getContent();

    @Override
    protected HttpRequest buildRequest(HttpRequestFactory factory, GenericUrl url) throws IOException {
        return factory.buildPostRequest(url, getContent());
    }
}
