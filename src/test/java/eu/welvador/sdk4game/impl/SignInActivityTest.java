/*
 * Robolectric tests that start SignInActivity through its start intent and check what it does: the
 * address loaded in the topmost WebView, the result it finishes with, and the sign-in state stored
 * on the device. A service is started before each test at the API base url, so requests made
 * during a test reach it. The page's NativeBridge methods are called by reflection, and replies to
 * network calls are awaited by polling the main looper for up to ten seconds.
 */
package eu.welvador.sdk4game.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoAuthRequest;
import eu.welvador.sdk4game.impl.requests.sdk4game.EmbryoRegisterRequest;
import eu.welvador.sdk4game.impl.socialnetworks.VkontakteLogin;
import eu.welvador.sdk4game.service.SignInServiceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

import kr.co.lornevel.galaxyconflict.google.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * Expected in the page url's appId parameter and in the appId of each sign-in code.
     */
    private static final String APP_ID = "4041";

    private Application app;
    private SignInServiceStandIn service;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = SignInServiceStandIn.start(app.getString(R.string.sdk4game_api_base_url));
    }

    /**
     * IS_4GAME_APP is static and one test sets it, so it is reset after every test to keep it from
     * reaching the others.
     */
    @After
    public void stopService() {
        service.stop();
        SignInActivity.IS_4GAME_APP = false;
    }

    /**
     * With no stored token, the page is expected to open at once with state NewUser. Registered
     * adds NoEmbryo after it, in WebViewState's order, joined by a comma sent as %2C.
     */
    @Test
    public void withoutTokenOpensSignInPage() {
        String url = lastUrl(launch(AuthType.Any, ViewType.Default));
        // The id is made on first use and kept, so this call returns the same id the url carries.
        String deviceId = Sdk4GameInnerProperties.getIdentifierForVendor(app);
        assertEquals(app.getString(R.string.sdk4game_webview_url) + "?appId=" + APP_ID + "&deviceId=" + deviceId + "&state=NewUser", url);

        assertTrue(lastUrl(launch(AuthType.Registered, ViewType.Default)).endsWith("&state=NewUser%2CNoEmbryo"));
    }

    /**
     * Losing the network is expected to replace the page with a local error page that calls
     * NativeBridge.tryLogin(); getting the network back is expected to reload the sign-in page.
     */
    @Test
    public void offlineShowsErrorPageAndRetriesWhenBack() {
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        WebView webView = topWebView(activity);
        // A link to an outside page comes first. Elsewhere such a page has no bridge, yet the
        // error page shown afterwards is still expected to have NativeBridge for its tryLogin
        // call.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.com/faq");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // No active network; the broadcast, then idling the main looper, delivers the change to
        // whatever listens for connectivity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("NativeBridge.tryLogin()"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NativeBridge"));
        // The error page's start and finish events for about:blank are expected to leave the
        // action bar hidden.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(View.GONE, activity.findViewById(R.id.actionBar).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
        // Back online, the sign-in page is expected again with its NewUser state.
        assertTrue(lastUrl(activity).contains("state=NewUser"));
    }

    /**
     * With no token on the first run, the device user is expected to be registered and signed in,
     * and the flag stored as a device user.
     */
    @Test
    public void silentSignInRegistersDeviceUserOnceAndFindsItsAccount() throws Exception {
        JSONObject first = new JSONObject(signInCode(awaitResult(launch(AuthType.Any, ViewType.TryWithoutUI))));
        assertEquals(APP_ID, first.getString("appId"));
        assertEquals(Boolean.TRUE, Sdk4GameInnerProperties.isEmbryo(app));

        // No stored token: the device's user signs in again and its account for the app is found.
        Sdk4GameInnerProperties.setAccessTokenInfo(app, null, null, 0, true);
        // The nulls remove the stored user id and token, and expiry 0 counts as expired. A
        // matching userId and accountId show that the second run used the same device user and
        // found the account made the first time.
        JSONObject second = new JSONObject(signInCode(awaitResult(launch(AuthType.Any, ViewType.TryWithoutUI))));
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertEquals(first.getString("accountId"), second.getString("accountId"));
    }

    /**
     * A stored registered user's token is expected to be renewed, so the stored token changes, and
     * a new account for the app is expected to be made. The stored flag stays FALSE because
     * renewal keeps the stored kind of user.
     */
    @Test
    public void storedTokenIsRenewedAndAccountCreated() throws Exception {
        // A user made on the service under another device id, so it is separate from this device's
        // own user.
        EmbryoAuthRequest.Response token = registeredUserToken();
        Sdk4GameInnerProperties.setAccessTokenInfo(app, token.getUserId(), token.getAccessToken(), token.getExpiresAt(), false);

        JSONObject code = new JSONObject(signInCode(awaitResult(launch(AuthType.Any, ViewType.Default))));
        assertEquals(token.getUserId(), code.getString("userId"));
        assertTrue(code.has("accountId"));
        assertNotEquals(token.getAccessToken(), Sdk4GameInnerProperties.getAccessToken(app));
        assertEquals(Boolean.FALSE, Sdk4GameInnerProperties.isEmbryo(app));
    }

    /**
     * An expiry one second in the past makes the stored token expired, and the page is expected to
     * open with AccessTokenExpired.
     */
    @Test
    public void expiredStoredTokenShowsPageWithAccessTokenExpired() {
        Sdk4GameInnerProperties.setAccessTokenInfo(app, "7", "old-token", System.currentTimeMillis() - 1000, false);
        assertTrue(lastUrl(launch(AuthType.Any, ViewType.Default)).endsWith("&state=AccessTokenExpired"));
    }

    /**
     * The token's expiry is a minute ahead, so it looks valid on the device, but the service
     * answers 401. RequestTask then adds AccessTokenExpired, and the page is expected with that
     * state while the activity stays open. With the service stopped, the call fails without a
     * status, and only the page opening is checked.
     */
    @Test
    public void failingCallFallsBackToSignInPage() {
        // The service doesn't know the token: 401.
        Sdk4GameInnerProperties.setAccessTokenInfo(app, "7", "unknown-token", System.currentTimeMillis() + 60000, false);
        SignInActivity activity = launch(AuthType.Any, ViewType.TryWithoutUI);
        awaitUrl(activity, "&state=AccessTokenExpired");
        assertFalse(activity.isFinishing());

        // The service can't be reached.
        service.stop();
        Sdk4GameInnerProperties.setAccessTokenInfo(app, null, null, 0, true);
        awaitUrl(launch(AuthType.Any, ViewType.TryWithoutUI), "?appId=" + APP_ID);
    }

    /**
     * signedIn passes an expiry in seconds. The stored expiry is expected to be 3600 × 1000 ms
     * after a time between the two clock reads, and the stored token is then used to sign in.
     */
    @Test
    public void bridgeSignedInStoresTokenAndSignsIn() throws Exception {
        EmbryoAuthRequest.Response token = registeredUserToken();
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        long before = System.currentTimeMillis();
        bridge(activity, "signedIn", token.getUserId(), token.getAccessToken(), "3600");
        long expiresAt = Sdk4GameInnerProperties.getAccessTokenExpirationTime(app);
        assertTrue(expiresAt >= before + 3600000 && expiresAt <= System.currentTimeMillis() + 3600000);

        assertEquals(token.getUserId(), new JSONObject(signInCode(awaitResult(activity))).getString("userId"));
    }

    /**
     * openWebView is expected to stack a second WebView and closeWebView to remove the top one.
     * Closing the last view is expected to finish the activity with RESULT_CANCELED and a log line
     * under Sdk4GameAirKostyl.
     */
    @Test
    public void bridgeRunsPageRequests() throws Exception {
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        bridge(activity, "openWebView", "http://127.0.0.1:18765/help");
        FrameLayout container = activity.findViewById(R.id.webViewsContainer);
        assertEquals(2, container.getChildCount());
        assertEquals("http://127.0.0.1:18765/help", lastUrl(activity));

        bridge(activity, "postMessageToWebView", "hello", "{\"a\":1}");
        // Moves the main looper's clock 600 ms on, so posts delayed by less than that run.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The message name is quoted as a JavaScript string, and the JSON payload is put in as it
        // is.
        assertEquals("javascript:receiveMessageFromWebView(\"hello\", {\"a\":1})", lastUrl(activity));

        bridge(activity, "openBrowser", "http://127.0.0.1:18765/terms");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18765/terms", browser.getDataString());

        bridge(activity, "closeWebView");
        assertEquals(1, container.getChildCount());
        // With only the first view left, tryLogin is expected to reload the sign-in page.
        bridge(activity, "tryLogin");
        assertTrue(lastUrl(activity).endsWith("&state=NewUser"));
        bridge(activity, "closeWebView");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("sign-in cancelled", ShadowLog.getLogsForTag("Sdk4GameAirKostyl").get(0).msg);

        // A fresh activity whose page asks for the device-user sign-in directly.
        SignInActivity silent = launch(AuthType.Any, ViewType.Default);
        bridge(silent, "doEmbryoSignIn");
        assertEquals(APP_ID, new JSONObject(signInCode(awaitResult(silent))).getString("appId"));
    }

    /**
     * nativeSignIn gets a network alias, an id and the name of the page's callback, and each
     * answer is expected as a javascript: call of that callback. The first answer for vk is
     * expected to be error 404. A result with a token and user id is expected to pass both on, and
     * one without the user id to give 404 again.
     */
    @Test
    public void socialSignInAnswersPageCallback() throws Exception {
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        bridge(activity, "nativeSignIn", "vk", "5551", "onSocial");
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("javascript:onSocial({'error': '404', 'provider': 'vk'})", lastUrl(activity));

        // user_id is an int extra; the callback is expected to carry it as the string '42'.
        activity.onActivityResult(VkontakteLogin.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "vk-token").putExtra("user_id", 42));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        String answer = lastUrl(activity);
        assertTrue(answer, answer.contains("'provider': 'vk'") && answer.contains("'token': 'vk-token'") && answer.contains("'userId': '42'"));

        activity.onActivityResult(VkontakteLogin.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "vk-token"));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("javascript:onSocial({'error': '404', 'provider': 'vk'})", lastUrl(activity));

        // A cancel of type UserCanceled is expected to send nothing to the page, so the last url
        // stays the same. A ServiceError is expected to be answered as 404 for provider fb.
        String before = lastUrl(activity);
        activity.onActivityResult(64206, Activity.RESULT_CANCELED, new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "UserCanceled"));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(before, lastUrl(activity));
        activity.onActivityResult(64206, Activity.RESULT_CANCELED, new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "ServiceError"));
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("javascript:onSocial({'error': '404', 'provider': 'fb'})", lastUrl(activity));

        // An alias the activity doesn't know is expected to throw, and bridge rethrows the
        // method's own exception.
        try {
            bridge(activity, "nativeSignIn", "tw", "1", "onSocial");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Unknown social network alias"));
        }
    }

    /**
     * Buttons, title and history follow the top WebView. They are all expected hidden on the
     * sign-in page, all shown on a second page with history, and hidden again after close.
     */
    @Test
    public void navigationBarFollowsWebViews() throws Exception {
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionBar).getVisibility());
        assertButtons(activity, View.GONE, View.GONE, View.GONE);
        assertEquals("4game", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        bridge(activity, "openWebView", "http://127.0.0.1:18765/help");
        WebView second = topWebView(activity);
        shadowOf(second).pushEntryToHistory("http://127.0.0.1:18765/help");
        // A link to a page from elsewhere: that page gets no bridge, and the help page has it again on back.
        shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "https://www.example.com/faq");
        shadowOf(second).pushEntryToHistory("https://www.example.com/faq");
        assertNull(shadowOf(second).getJavascriptInterface("NativeBridge"));
        activity.findViewById(R.id.backBtn).performClick();
        // After going back, goBack is expected to have run once, all three buttons to be shown,
        // and the title taken from the top WebView.
        bridge(activity, "updateNavigationBar");
        assertEquals(1, shadowOf(second).getGoBackInvocations());
        assertButtons(activity, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        assertEquals(second.getTitle(), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.findViewById(R.id.forwardBtn).performClick();
        assertEquals(1, shadowOf(second).getGoForwardInvocations());

        activity.findViewById(R.id.closeBtn).performClick();
        assertButtons(activity, View.GONE, View.GONE, View.GONE);
        // Back with only the sign-in page left is expected to cancel the activity.
        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * A device account of SignInActivity.ACCOUNT_TYPE whose auth token is a serialized AuthToken.
     * The activity is expected to read it and sign in as that user.
     */
    @Test
    public void deviceAccountTokenIsStoredAndUsed() throws Exception {
        EmbryoAuthRequest.Response token = registeredUserToken();
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("pilot", SignInActivity.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, SignInActivity.ACCOUNT_TYPE,
                new AuthToken(token.getAccessToken(), token.getExpiresAt(), token.getUserId()).serialize());

        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        assertEquals(token.getUserId(), new JSONObject(signInCode(awaitResult(activity))).getString("userId"));
    }

    /**
     * With IS_4GAME_APP set and a valid stored token, the activity is expected to finish at once
     * with RESULT_OK and the token serialized as an AuthToken under KEY_AUTHTOKEN.
     */
    @Test
    public void in4GameAppAnswersWithAuthToken() {
        SignInActivity.IS_4GAME_APP = true;
        Sdk4GameInnerProperties.setAccessTokenInfo(app, "7", "token-7", System.currentTimeMillis() + 60000, false);
        SignInActivity activity = launch(AuthType.Any, ViewType.Default);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        AuthToken token = AuthToken.deserialize(shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_AUTHTOKEN));
        assertEquals("7", token.getUserId());
        assertEquals("token-7", token.getAccessToken());
    }

    /**
     * setup() takes the activity through create, start and resume, so work started on launch has
     * begun by the time it returns.
     */
    private SignInActivity launch(AuthType authType, ViewType viewType) {
        return Robolectric.buildActivity(SignInActivity.class, SignInActivity.startIntent(app, APP_ID, authType, viewType)).setup().get();
    }

    /**
     * Both calls run through execute on the test thread, outside any activity.
     */
    private EmbryoAuthRequest.Response registeredUserToken() throws Exception {
        new EmbryoRegisterRequest(app, "test-device").execute();
        return new EmbryoAuthRequest(app, "test-device").execute();
    }

    /**
     * The last child is the top one. With no children, getChildAt returns null, which lastUrl
     * turns into a null url.
     */
    private static WebView topWebView(Activity activity) {
        FrameLayout container = activity.findViewById(R.id.webViewsContainer);
        return (WebView) container.getChildAt(container.getChildCount() - 1);
    }

    private static String lastUrl(Activity activity) {
        WebView webView = topWebView(activity);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static void assertButtons(Activity activity, int back, int forward, int close) {
        assertEquals(back, activity.findViewById(R.id.backBtn).getVisibility());
        assertEquals(forward, activity.findViewById(R.id.forwardBtn).getVisibility());
        assertEquals(close, activity.findViewById(R.id.closeBtn).getVisibility());
    }

    /**
     * Calls every public method of the bridge that has the given name, passing the strings as its
     * arguments; the count has to match, or reflection throws. The method's own exception is
     * unwrapped and rethrown so that tests can check it.
     */
    private static void bridge(Activity activity, String method, String... arguments) throws Exception {
        Object nativeBridge = shadowOf(topWebView(activity)).getJavascriptInterface("NativeBridge");
        for (Method m : nativeBridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                try {
                    m.invoke(nativeBridge, (Object[]) arguments);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
    }

    /**
     * String.valueOf turns a null url into text so the contains check can run; idleAWhile fails
     * the test after ten seconds.
     */
    private void awaitUrl(Activity activity, String part) {
        for (long end = System.currentTimeMillis() + 10000; !String.valueOf(lastUrl(activity)).contains(part); ) {
            idleAWhile(end);
        }
    }

    /**
     * Waits for the activity to finish, then expects RESULT_OK and returns its result intent.
     */
    private Intent awaitResult(Activity activity) {
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing(); ) {
            idleAWhile(end);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * The short sleep gives request threads time to finish; idling then runs what they posted to
     * the main looper, such as listener callbacks.
     */
    private void idleAWhile(long end) {
        assertTrue("no answer in time", System.currentTimeMillis() < end);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(app.getMainLooper()).idle();
    }

    /**
     * The signature is expected as 64 lowercase hexadecimal characters; the code is returned as
     * JSON text.
     */
    private static String signInCode(Intent result) {
        assertTrue(result.getStringExtra(SignInActivity.SIGNATURE_EXTRA).matches("[0-9a-f]{64}"));
        return result.getStringExtra(SignInActivity.SIGN_IN_CODE_JSON_EXTRA);
    }
}
