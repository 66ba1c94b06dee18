package eu.welvador.sdk4game;

/**
 * Which users may sign in: any user, device ("embryo") users included, or registered users only.
 */
public enum AuthType {
    /**
     * Device users are accepted as signed in.
     */
    Any,
    /**
     * The sign-in page is also told NoEmbryo, so a device user is not enough here.
     */
    Registered
}
