/*
 * Signs a user in for one app by chaining asynchronous calls through a RequestExecutor: each
 * call's success starts the next one, and ForwardFailure hands every failure, with its
 * webViewContext, to the caller's listener unchanged. A device user first authenticates by the
 * stored device id and may register once on a 401, while a user who already has a token enters at
 * onHaveAccessToken. The token is then renewed and stored, the user's account for appId is found
 * or created, and the sign-in code is fetched; only that last step reports success.
 */
package eu.welvador.sdk4game.impl;

import android.content.Context;

import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.impl.requests.base.RequestExecutor;
import eu.welvador.sdk4game.impl.requests.base.RequestResultListener;
import eu.welvador.sdk4game.impl.requests.sdk4game.CreateAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoAuthRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoRegisterRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetAccountIdRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.GetSignInCodeRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.RenewTokenRequest;

import java.util.EnumSet;

/**
 * The sign-in calls to the service, chained: a token (the device's user's, or a stored one), the
 * user's account for the app, then the sign-in code. Every failure goes to the listener.
 */
public class Sdk4GameHelperImpl {
    private final Context context;
    private final String appId;

    public Sdk4GameHelperImpl(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void doEmbryoSignIn(RequestExecutor executor, RequestResultListener<SignInResult> listener) {
        doEmbryoSignIn(executor, listener, true);
    }

    /**
     * mayRegister lets the chain register the device at most once: after registering it restarts
     * with false, so a second 401 reaches the listener instead of looping through register and
     * auth again.
     */
    private void doEmbryoSignIn(final RequestExecutor executor, final RequestResultListener<SignInResult> listener, final boolean mayRegister) {
        final String identifierForVendor = Sdk4GameInnerProperties.getIdentifierForVendor(context);
        executor.executeRequest(new EmbryoAuthRequest(context, identifierForVendor), new RequestResultListener<EmbryoAuthRequest.Response>() {
            @Override
            public void onSuccess(EmbryoAuthRequest.Response response) {
                // Stored as a device user's token before renewal; the renew step then overwrites
                // it with the new token.
                Sdk4GameInnerProperties.setAccessTokenInfo(context, response.getUserId(), response.getAccessToken(), response.getExpiresAt(), true);
                onHaveAccessToken(executor, listener, response.getUserId(), response.getAccessToken(), true);
            }

            // RequestTask puts AccessTokenExpired in the context only for a 401, so any other
            // failure, or any failure once mayRegister is false, goes straight to the listener.
            @Override
            public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
                // The service answers 401 to a device that it doesn't know yet.
                if (!mayRegister || !webViewContext.contains(WebViewState.AccessTokenExpired)) {
                    listener.onFailure(ex, webViewContext);
                    return;
                }
                executor.executeRequest(new EmbryoRegisterRequest(context, identifierForVendor), new ForwardFailure<EmbryoRegisterRequest.Response>(listener) {
                    @Override
                    public void onSuccess(EmbryoRegisterRequest.Response response) {
                        // The register response isn't read, and sign-in starts over from auth.
                        // Trace: auth gets a 401, register succeeds, auth runs again; if that
                        // fails too, the listener gets its failure.
                        doEmbryoSignIn(executor, listener, false);
                    }
                });
            }
        });
    }

    /**
     * Renews the given token first, even one not yet expired. Every later step uses the user id
     * and token from the renew response rather than the arguments.
     */
    public void onHaveAccessToken(final RequestExecutor executor, final RequestResultListener<SignInResult> listener,
                                  String userId, String accessToken, final boolean isEmbryo) {
        executor.executeRequest(new RenewTokenRequest(context, accessToken), new ForwardFailure<RenewTokenRequest.Response>(listener) {
            @Override
            public void onSuccess(RenewTokenRequest.Response response) {
                // Stored before the account lookup, so the renewed token is kept even if a later
                // step fails; isEmbryo keeps the caller's kind of user.
                Sdk4GameInnerProperties.setAccessTokenInfo(context, response.getUserId(), response.getAccessToken(), response.getExpiresAt(), isEmbryo);
                findAccount(executor, listener, response.getUserId(), response.getAccessToken());
            }
        });
    }

    private void findAccount(final RequestExecutor executor, final RequestResultListener<SignInResult> listener,
                             final String userId, final String accessToken) {
        executor.executeRequest(new GetAccountIdRequest(context, appId, userId, accessToken), new ForwardFailure<GetAccountIdRequest.Response>(listener) {
            @Override
            public void onSuccess(GetAccountIdRequest.Response response) {
                // A null list counts as no accounts, which leads to creating one.
                if (response.getAccounts() != null) {
                    for (GetAccountIdRequest.Account account : response.getAccounts()) {
                        // Called on appId, so an account with no app id never matches; the first
                        // match ends the search.
                        if (appId.equals(account.getAppId())) {
                            getSignInCode(executor, listener, userId, accessToken);
                            return;
                        }
                    }
                }
                // The new account's response isn't read; the sign-in code is asked for with the
                // same user and token.
                executor.executeRequest(new CreateAccountIdRequest(context, appId, userId, accessToken), new ForwardFailure<CreateAccountIdRequest.Response>(listener) {
                    @Override
                    public void onSuccess(CreateAccountIdRequest.Response response) {
                        getSignInCode(executor, listener, userId, accessToken);
                    }
                });
            }
        });
    }

    /**
     * The chain's last step and the only place listener.onSuccess is called; the code and
     * signature are passed on as the service sent them.
     */
    private void getSignInCode(RequestExecutor executor, final RequestResultListener<SignInResult> listener,
                               String userId, String accessToken) {
        executor.executeRequest(new GetSignInCodeRequest(context, accessToken, userId, appId), new ForwardFailure<GetSignInCodeRequest.Response>(listener) {
            @Override
            public void onSuccess(GetSignInCodeRequest.Response response) {
                listener.onSuccess(new SignInResult(response.getSignInCode(), response.getSignature()));
            }
        });
    }

    /**
     * Listener for the intermediate steps: subclasses supply onSuccess, and a failure goes to the
     * outer listener with the same exception and state set.
     */
    private abstract static class ForwardFailure<T> implements RequestResultListener<T> {
        private final RequestResultListener<SignInResult> listener;

        ForwardFailure(RequestResultListener<SignInResult> listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
            listener.onFailure(ex, webViewContext);
        }
    }
}
