/*
 * Runs the first given ApiRequest on AsyncTask's background thread and reports on the main thread.
 * The call counts as a success if execute threw nothing; otherwise the listener gets the caught
 * exception with a state set for the sign-in page.
 */
package eu.welvador.sdk4game.impl.requests.base;

import android.os.AsyncTask;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;

/**
 * Runs a request off the main thread and answers its listener on the main thread.
 */
public class RequestTask<T> extends AsyncTask<ApiRequest<T>, Void, T> {
    private final RequestResultListener<T> listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible there.
     */
    private Exception failure;

    public RequestTask(RequestResultListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected T doInBackground(ApiRequest<T>... requests) {
        try {
            return requests[0].execute();
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        if (failure == null) {
            listener.onSuccess(result);
            return;
        }
        // Only a 401 answer marks AccessTokenExpired; a 500 or a failed connection gives an empty
        // set.
        EnumSet<WebViewState> webViewContext = EnumSet.noneOf(WebViewState.class);
        if (failure instanceof HttpResponseException
                && ((HttpResponseException) failure).getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
            webViewContext.add(WebViewState.AccessTokenExpired);
        }
        listener.onFailure(failure, webViewContext);
    }
}
