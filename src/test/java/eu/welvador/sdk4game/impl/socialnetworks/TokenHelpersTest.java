/*
 * Tests the token and fingerprint helpers of the social-network sign-ins under Robolectric. It
 * builds a Facebook token from a native-login Bundle, a VKontakte token from a redirect query
 * string, and reads a certificate fingerprint from a package registered on the shadow package
 * manager. Each test changes one input at a time and parses again, so each assert depends on the
 * puts before it.
 */
package eu.welvador.sdk4game.impl.socialnetworks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenHelpersTest {

    @Test
    public void facebookTokenFromNativeLogin() {
        Bundle login = new Bundle();
        login.putString("com.facebook.platform.extra.ACCESS_TOKEN", "fb-token");
        // The expiry is given in seconds since the epoch, and the assert below expects
        // milliseconds: 1800000000 s becomes Date(1800000000000).
        login.putLong("com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH", 1800000000L);
        login.putStringArrayList("com.facebook.platform.extra.PERMISSIONS", new ArrayList<String>(Arrays.asList("email")));
        FacebookAccessToken token = FacebookAccessToken.createFromNativeLogin(login);
        assertEquals("fb-token", token.getToken());
        assertEquals(new Date(1800000000000L), token.getExpires());
        assertEquals(Arrays.asList("email"), token.getPermissions());

        // The String "0" replaces the long under the same key, and the assert expects
        // Date(Long.MAX_VALUE), so a zero expiry must mean the token never expires.
        login.putString("com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH", "0");
        assertEquals(new Date(Long.MAX_VALUE), FacebookAccessToken.createFromNativeLogin(login).getExpires());

        // Without an access token, createFromNativeLogin must still return a token rather than
        // null: its token is "" and its expiry is Date(Long.MIN_VALUE).
        login.remove("com.facebook.platform.extra.ACCESS_TOKEN");
        FacebookAccessToken empty = FacebookAccessToken.createFromNativeLogin(login);
        assertEquals("", empty.getToken());
        assertEquals(new Date(Long.MIN_VALUE), empty.getExpires());
    }

    @Test
    public void vkontakteTokenFromQueryString() {
        // The query string carries no creation time, so the token is expected not to be expired
        // right after parsing; https_required=1 must read as true.
        Map<String, String> parameters = VkontakteLogin.explodeQueryString("access_token=vk-token&expires_in=3600&user_id=42&https_required=1");
        VkontakteAccessToken token = VkontakteAccessToken.tokenFromParameters(parameters);
        assertEquals("vk-token", token.accessToken);
        assertEquals(3600, token.expiresIn);
        assertEquals("42", token.userId);
        assertTrue(token.httpsRequired);
        assertFalse(token.isExpired());

        // Backdating the creation by 3601000 ms puts it one second past the 3600-second lifetime,
        // so the token must count as expired.
        parameters.put(VkontakteAccessToken.CREATED, String.valueOf(System.currentTimeMillis() - 3601000L));
        assertTrue(VkontakteAccessToken.tokenFromParameters(parameters).isExpired());
        // The creation time is still one hour old, yet an expires_in of 0 must mean no expiry.
        parameters.put(VkontakteAccessToken.EXPIRES_IN, "0");
        assertFalse(VkontakteAccessToken.tokenFromParameters(parameters).isExpired());

        // An expires_in that is not a number makes tokenFromParameters return null instead of
        // throwing.
        parameters.put(VkontakteAccessToken.EXPIRES_IN, "soon");
        assertNull(VkontakteAccessToken.tokenFromParameters(parameters));
    }

    @Test
    public void certificateFingerprintOfInstalledPackage() {
        Context context = RuntimeEnvironment.getApplication();
        byte[] certificate = {1, 2, 3, 4};
        PackageInfo vk = new PackageInfo();
        vk.packageName = "com.vkontakte.android";
        vk.signatures = new Signature[]{new Signature(certificate)};
        // Registers the package with one signature on the shadow package manager, so
        // getCertificateFingerprint has a certificate to read.
        shadowOf(context.getPackageManager()).installPackage(vk);

        // One installed signature gives a single entry of 40 uppercase hex digits with no
        // separators.
        assertArrayEquals(new String[]{"12DADA1FFF4D4787ADE3333147202C3B443E376F"}, VkontakteLogin.getCertificateFingerprint(context, "com.vkontakte.android"));
        // A package that is not installed gives null, not an empty array.
        assertNull(VkontakteLogin.getCertificateFingerprint(context, "not.installed"));
    }
}
