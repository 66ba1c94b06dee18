/*
 * Runs an ApiRequest and reports its outcome to the given listener.
 */
package eu.welvador.sdk4game.impl.requests.base;

public interface RequestExecutor {
    <T> void executeRequest(ApiRequest<T> request, RequestResultListener<T> resultListener);
}
