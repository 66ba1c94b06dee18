/*
 * Base for POST calls with a form-encoded body. Each getContent fills a new map through
 * setupUrlEncodedParameters and encodes it in the HashMap's order, which isn't fixed.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.HttpContent;
import com.google.api.client.http.UrlEncodedContent;

import java.util.HashMap;
import java.util.Map;

public abstract class UrlEncodedPostApiRequest<T> extends PostApiRequest<T> {

    protected UrlEncodedPostApiRequest(Context context, Class<T> responseClass) {
        super(context, responseClass);
    }

    protected abstract void setupUrlEncodedParameters(Map<String, Object> urlEncodedParameters);

    @Override
    protected HttpContent getContent() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        setupUrlEncodedParameters(parameters);
        return new UrlEncodedContent(parameters);
    }
}
