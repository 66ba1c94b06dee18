/*
 * Starts login through the installed social app instead of a web flow. tryNativeLogin checks in
 * turn that the app package is installed, that some activity answers the SDK auth action, and that
 * the SHA-1 fingerprint of the first signing certificate matches the expected constant. It then
 * launches that action for a result. Helpers compute fingerprints through PackageManager and split
 * a query string into a map.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VkontakteLogin {
    public static final String ALIAS = "vk";

    private static final String API_VERSION = "5.12";

    private static final String VK_EXTRA_API_VERSION = "version";
    private static final String VK_EXTRA_CLIENT_ID = "client_id";
    private static final String VK_EXTRA_SCOPE = "scope";

    public static final String VK_EXTRA_ACCESS_TOKEN = "access_token";
    public static final String VK_EXTRA_USER_ID = "user_id";

    private static final String VK_APP_AUTH_ACTION = "com.vkontakte.android.action.SDK_AUTH";
    private static final String VK_APP_PACKAGE_ID = "com.vkontakte.android";
    private static final String VK_APP_FINGERPRINT = "48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F";

    /**
     * This request code is passed to startActivityForResult, so the result arrives in the parent
     * activity's onActivityResult under this code.
     */
    public final static int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 61992;


    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // Writes two uppercase hex digits per byte, zero-padded so leading zero bytes survive. For
        // example, {0x0A, 0xFF} gives "0AFF", where plain BigInteger formatting would give "AFF".
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Returns one fingerprint per signing certificate of the package, in the order PackageManager
     * lists them. It returns null when the context or its manager is missing or when anything
     * throws, including for an unknown package.
     */
    public static String[] getCertificateFingerprint(Context ctx, String packageName) {
        try {
            if (ctx == null || ctx.getPackageManager() == null)
                return null;
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            assert info.signatures != null;
            String[] hashes = new String[info.signatures.length];
            int i = 0;
            for (Signature sig : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                hashes[i++] = toHex(md.digest());
            }
            return hashes;
        } catch (Exception e) {
        }
        return null;
    }

    public static Map<String, String> explodeQueryString(String query) {
        // Pairs are split on "&" and each pair on "=". For example, "a=1&b=2" yields {a=1, b=2}; a
        // repeated key keeps its last value, and no URL decoding is applied.
        String[] pairs = query.split("&");
        Map<String, String> parameters = new HashMap<String, String>(pairs.length);
        for (String p : pairs) {
            String[] pair = p.split("=");
            parameters.put(pair[0], pair[1]);
        }
        return parameters;
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            assert pm != null;
            // Only a NameNotFoundException counts as not installed; the returned info is
            // discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        assert packageManager != null;
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity resolves the action with MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    public static boolean tryNativeLogin(Activity parentActivity, String applicationId) {
        if (isAppInstalled(parentActivity, VK_APP_PACKAGE_ID)) {
            if (isIntentAvailable(parentActivity, VK_APP_AUTH_ACTION)) {
                // Only the first signature is compared with the expected fingerprint.
                boolean correctFingerprint = getCertificateFingerprint(parentActivity, VK_APP_PACKAGE_ID)[0].equals(VK_APP_FINGERPRINT);
                if (correctFingerprint) {

                    Intent intent = new Intent(VK_APP_AUTH_ACTION, null);
                    intent.putExtra(VK_EXTRA_API_VERSION, API_VERSION);
                    // The application id must be numeric; otherwise parseInt throws
                    // NumberFormatException before any activity starts.
                    intent.putExtra(VK_EXTRA_CLIENT_ID, Integer.parseInt(applicationId));
                    intent.putExtra(VK_EXTRA_SCOPE, "offline");

                    parentActivity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
                    return true;
                }
            }
        }
        // False means no activity was started.
        return false;
    }
}
