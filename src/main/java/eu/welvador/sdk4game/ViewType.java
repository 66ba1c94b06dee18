package eu.welvador.sdk4game;

/**
 * Whether the sign-in page is shown at once, or a silent sign-in is tried first.
 */
public enum ViewType {
    Default,
    /**
     * If the silent attempt fails, the sign-in page is shown instead.
     */
    TryWithoutUI
}
