/*
 * Stand-in for the hand-off to an Adobe AIR extension, a host that this project lacks: it only logs
 * the answer that the extension would get.
 */
package eu.welvador.sdk4game.impl;

import android.util.Log;

import eu.welvador.sdk4game.SignInResult;

class Sdk4GameAirKostyl {

    /**
     * @param result the sign-in's answer, or null when the sign-in was cancelled
     */
    static void onSignIn(SignInResult result) {
        Log.i("Sdk4GameAirKostyl", result == null ? "sign-in cancelled" : "signed in: " + result.getSignInCodeJson());
    }
}
