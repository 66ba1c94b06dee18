package eu.welvador.sdk4game.impl.requests.base;

import eu.welvador.sdk4game.impl.WebViewState;

import java.util.EnumSet;

/**
 * With RequestTask, both callbacks run on the main thread.
 */
public interface RequestResultListener<T> {
    void onSuccess(T response);

    /**
     * @param webViewContext what the sign-in page is to be told if it is shown for this failure
     */
    void onFailure(Exception ex, EnumSet<WebViewState> webViewContext);
}
