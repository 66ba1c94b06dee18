package eu.welvador.sdk4game.impl;

/**
 * What the sign-in page is told about the state it opens in.
 */
public enum WebViewState {
    NewUser,
    /**
     * Added for any 401 answer, not only for a token past its expiry.
     */
    AccessTokenExpired,
    NoEmbryo
}
