package eu.welvador.sdk4game;

/**
 * The sign-in code (a JSON text) and the service's signature of it, for the game's server to check.
 */
public class SignInResult {
    /**
     * Keep this text exactly as received, because the signature is of this text and any
     * re-encoding would fail the server's check.
     */
    private final String signInCodeJson;
    private final String signature;

    public SignInResult(String signInCodeJson, String signature) {
        this.signInCodeJson = signInCodeJson;
        this.signature = signature;
    }

    public String getSignInCodeJson() {
        return signInCodeJson;
    }

    public String getSignature() {
        return signature;
    }
}
