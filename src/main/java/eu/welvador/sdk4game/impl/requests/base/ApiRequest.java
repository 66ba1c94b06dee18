/*
 * Runs one HTTP call synchronously on the calling thread. execute takes the subclass's url and
 * lets the subclass add query parameters and build the GET or POST request. It then adds the
 * bearer header and parses the JSON body into the response class's @Key fields.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.content.Context;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import eu.welvador.sdk4game.impl.Sdk4GameInnerProperties;

import java.io.IOException;

/**
 * One call of a REST API whose JSON answer is parsed into T by its {@code @Key} fields.
 */
public abstract class ApiRequest<T> {
    /**
     * One transport shared by every request.
     */
    private static final HttpTransport TRANSPORT = new NetHttpTransport();

    protected final String baseUrl;
    private final Class<T> responseClass;

    protected ApiRequest(Context context, Class<T> responseClass) {
        this.responseClass = responseClass;
        // The base url comes from a string resource, read once when the request object is made.
        this.baseUrl = Sdk4GameInnerProperties.getSetting(context, "sdk4game_api_base_url");
    }

    protected abstract String getUrl();

    protected abstract HttpRequest buildRequest(HttpRequestFactory factory, GenericUrl url) throws IOException;

    /**
     * The token sent as {@code Authorization: bearer <token>}; null sends none.
     */
    public String getAccessToken() {
        return null;
    }

    protected void setupHeaders(HttpHeaders headers) {
        if (getAccessToken() != null) {
            headers.setAuthorization("bearer " + getAccessToken());
        }
    }

    protected void setupUrlParameters(GenericUrl url) {
    }

    /**
     * Parameters go on the url before the request is built from it, and headers are set afterwards
     * on the request buildRequest returned. A non-success status reaches the caller as
     * HttpResponseException, which RequestTask checks for 401.
     */
    public T execute() throws IOException {
        GenericUrl url = new GenericUrl(getUrl());
        setupUrlParameters(url);
        HttpRequest request = buildRequest(TRANSPORT.createRequestFactory(), url);
        setupHeaders(request.getHeaders());
        request.setParser(new JsonObjectParser(GsonFactory.getDefaultInstance()));
        return request.execute().parseAs(responseClass);
    }
}
