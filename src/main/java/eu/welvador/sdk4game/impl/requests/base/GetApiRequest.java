/*
 * Base for calls sent as GET. The request is built from the url alone, with no body, so any
 * parameters have to be set through setupUrlParameters.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;

import java.io.IOException;

public abstract class GetApiRequest<T> extends ApiRequest<T> {

    protected GetApiRequest(Context context, Class<T> responseClass) {
        super(context, responseClass);
    }

    @Override
    protected HttpRequest buildRequest(HttpRequestFactory factory, GenericUrl url) throws IOException {
        return factory.buildGetRequest(url);
    }
}
