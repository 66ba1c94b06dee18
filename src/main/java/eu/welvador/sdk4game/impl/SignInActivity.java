/*
 * Runs the sign-in screen and returns either a sign-in code JSON with a signature, or a serialized
 * auth token, to the calling activity. Control starts on resume in updateNetworkStatus, which
 * calls tryLogin. tryLogin then asks the account manager, finishes at once, passes a stored token
 * to the helper, or loads the sign-in page into a stack of web views. Pages on the sign-in host
 * call back through NativeBridge, whose methods re-enter tryLogin, signedIn handling, social
 * network sign-in or the web view stack. The stack, the loading and error flags, the history-clear
 * flag and the page's callback name are read and written from main-thread callbacks.
 */
package eu.welvador.sdk4game.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.api.client.util.IOUtils;

import eu.welvador.sdk4game.AuthType;
import eu.welvador.sdk4game.SignInResult;
import eu.welvador.sdk4game.ViewType;
import eu.welvador.sdk4game.impl.requests.base.ApiRequest;
import eu.welvador.sdk4game.impl.requests.base.RequestExecutor;
import eu.welvador.sdk4game.impl.requests.base.RequestResultListener;
import eu.welvador.sdk4game.impl.requests.base.RequestTask;
import eu.welvador.sdk4game.impl.requests.facebook.MeRequest;
import eu.welvador.sdk4game.impl.socialnetworks.FacebookAccessToken;
import eu.welvador.sdk4game.impl.socialnetworks.VkontakteLogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Also serves as the RequestExecutor for API requests, so each request it runs first shows the
 * loading overlay through onActionStarted.
 */
public class SignInActivity extends Activity implements RequestExecutor {
    /**
     * Account type queried in tryNativeLogin. Only the first account of this type is asked for a
     * token.
     */
    static final String ACCOUNT_TYPE = "eu.welvador.forgame.account";
    public static final String ERROR_DESCRIPTION_EXTRA = "ERROR_DESCRIPTION_EXTRA";
    private static final String APP_ID_EXTRA = "APP_ID_EXTRA";
    private static final String AUTH_TYPE_EXTRA = "AUTH_TYPE_EXTRA";
    private static final String VIEW_TYPE_EXTRA = "VIEW_TYPE_EXTRA";
    public static final String SIGN_IN_CODE_JSON_EXTRA = "SIGN_IN_CODE_JSON_EXTRA";
    public static final String SIGNATURE_EXTRA = "SIGNATURE_EXTRA";
    private static final String SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA = "SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA";
    /**
     * When true, tryLogin skips native login, and a usable token ends the activity with a
     * serialized AuthToken instead of being passed to the helper.
     */
    static boolean IS_4GAME_APP = false;
    /**
     * Delay in milliseconds before a JavaScript callback is injected into the top web view after a
     * social login or a posted message.
     */
    private static final int TIME_BEFORE_NATIVE_SIGN_IN = 600;
    /**
     * Spinner visibility is applied this many milliseconds after a loading change, using the
     * isLoading value at that later moment.
     */
    private static final int TIME_BEFORE_UPDATE_PROGRESS = 50;
    /**
     * A single bridge instance is shared by every web view. exposeNativeBridgeTo adds it to or
     * removes it from each view, page by page.
     */
    private final NativeBridge nativeBridge = new NativeBridge();
    /**
     * A Handler built without a looper binds to the thread that constructs the activity, which is
     * the main thread, so posted runnables may touch views.
     */
    private final Handler postHandler = new Handler();
    /**
     * Reads isLoading when it runs, not when it was posted. Only the state current after the delay
     * counts.
     */
    private final Runnable updateProgressBarState = new Runnable() {
        @Override
        public void run() {
            spinner.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }
    };
    /**
     * Registered in onResume and unregistered in onPause. Each connectivity broadcast re-runs
     * updateNetworkStatus, which acts only when the connected state has changed.
     */
    private final BroadcastReceiver networkStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkStatus();
        }
    };
    private String appId;
    private AuthType authType;
    private ViewType viewType;
    private View spinnerContainer;
    private View spinner;
    private FrameLayout webViewsContainer;
    private Sdk4GameHelperImpl sdk4GameHelperImpl;
    /**
     * Set by the account manager callback so that the tryLogin it triggers does not ask the
     * account manager again. tryLogin clears it right after that check, so later calls may try
     * native login again.
     */
    private boolean noNativeLogin;
    private boolean isLoading = false;
    /**
     * The top entry is the visible view and the bottom one holds the sign-in page. Popping the
     * last entry finishes the activity as cancelled.
     */
    private final Stack<WebView> webViews = new Stack<WebView>();
    /**
     * Set by resetWebView and consumed by the next onPageFinished that follows a started load.
     * That view's history is then cleared, so Back cannot return to the page shown before.
     */
    private boolean clearWebHistoryAfterLoad = false;
    /**
     * Null until the first check, so the first updateNetworkStatus always acts, whether or not the
     * device is connected.
     */
    private Boolean lastConnectedState = null;
    /**
     * True while the bundled error page is shown. updateNavigationBar hides the action bar during
     * that time.
     */
    private boolean isError = false;
    /**
     * Name of the page's JavaScript function, given in nativeSignIn, that receives social login
     * results. It is kept in the saved instance state so it survives recreation of the activity.
     */
    private String socialNetworkLoginCallback;
    /**
     * Set in onCreate for small screens and re-applied in onConfigurationChanged.
     */
    private boolean allowOnlyPortraitMode = false;

    /**
     * Success returns the sign-in code JSON and signature with RESULT_OK. Failure goes to onError,
     * which retries tryLogin with isLoginFailed set, so the user is sent to the web page.
     */
    private final RequestResultListener<SignInResult> requestResultListener = new RequestResultListener<SignInResult>() {
        @Override
        public void onSuccess(SignInResult response) {
            setResult(RESULT_OK, new Intent()
                    .putExtra(SIGN_IN_CODE_JSON_EXTRA, response.getSignInCodeJson())
                    .putExtra(SIGNATURE_EXTRA, response.getSignature())
            );
            finish();
            Sdk4GameAirKostyl.onSignIn(response); //hack for air
        }

        @Override
        public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
            //noinspection ThrowableResultOfMethodCallIgnored
            onError(ex, webViewContext);
        }
    };

    /**
     * The caller receives the result in its own onActivityResult under request code 7196.
     */
    public static void start(final Activity activity, final String appId, final AuthType authType, final ViewType viewType) {
        activity.startActivityForResult(startIntent(activity, appId, authType, viewType), 7196);
    }

    /**
     * AuthType and ViewType travel as Serializable extras. onCreate casts them back, so both must
     * be set for tryLogin's switches to work.
     */
    public static Intent startIntent(final Context context, final String appId, final AuthType authType, final ViewType viewType) {
        return new Intent(context, SignInActivity.class)
                .putExtra(APP_ID_EXTRA, appId)
                .putExtra(AUTH_TYPE_EXTRA, authType)
                .putExtra(VIEW_TYPE_EXTRA, viewType);
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, and that case counts as
     * offline.
     */
    private static boolean isConnectedToInternet(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        //noinspection SimplifiableIfStatement
        if (activeNetwork == null) {
            return false;
        }
        return activeNetwork.isConnected();
    }

    /**
     * Packs the stored token, its expiry and the user id into a serialized AuthToken under
     * AccountManager.KEY_AUTHTOKEN. This is the same key tryNativeLogin reads back from the
     * account manager.
     */
    private void completeAuthFor4GameApp() {
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_AUTHTOKEN, new AuthToken(
                        Sdk4GameInnerProperties.getAccessToken(this),
                        Sdk4GameInnerProperties.getAccessTokenExpirationTime(this),
                        Sdk4GameInnerProperties.getUserId(this)
                ).serialize())
        );
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Layout and view ids are looked up by name at runtime through getResId. A missing name
        // resolves to 0, and findViewById then finds nothing.
        setContentView(getResId("sdk4game_activity_signin", "layout"));
        appId = getIntent().getStringExtra(APP_ID_EXTRA);
        authType = (AuthType) getIntent().getSerializableExtra(AUTH_TYPE_EXTRA);
        viewType = (ViewType) getIntent().getSerializableExtra(VIEW_TYPE_EXTRA);
        // Created only after appId is read, because the helper needs it.
        sdk4GameHelperImpl = new Sdk4GameHelperImpl(this, appId);

        spinnerContainer = findViewById(getResId("spinnerContainer", "id"));
        spinnerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //consume click events so they don't reach the views below
            }
        });
        spinner = findViewById(getResId("sdk4game_spinner", "id"));
        webViewsContainer = findViewById(getResId("webViewsContainer", "id"));
        findViewById(getResId("backBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(getResId("forwardBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds or removes the bridge based on the page that Forward will land on, before
                // navigating. historyUrl(1) is the entry after the current one.
                exposeNativeBridgeTo(webViews.peek(), historyUrl(1));
                webViews.peek().goForward();
            }
        });
        final TextView titleView = findViewById(getResId("title", "id"));
        titleView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        findViewById(getResId("closeBtn", "id")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebView();
            }
        });

        // Screen size in inches is pixels divided by dpi. For example, 1080x1920 pixels at 420 dpi
        // gives min(4.57, 2.57) = 2.57 inches. That is under 3, so the activity is locked to
        // portrait. A zero dpi also forces portrait and avoids dividing by zero.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (metrics.ydpi == 0 || metrics.xdpi == 0 || Math.min(metrics.heightPixels / metrics.ydpi, metrics.widthPixels / metrics.xdpi) < 3) {
            allowOnlyPortraitMode = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Builds a web view with the bridge attached and a client that ties each page load to the
     * spinner, history clearing and the navigation bar. Every link click is routed through
     * loadUrlWithHeaders, so the host check and the language header apply to every page.
     */
    private WebView createWebView() {

        final WebView webView = new WebView(this);
        webView.clearHistory();

        // Attached by default. loadUrlWithHeaders removes it again before the first load if the
        // target is on another host.
        webView.addJavascriptInterface(nativeBridge, "NativeBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Tracked per view, so an onPageFinished without a matching start, for example after
            // onReceivedError reset it, neither ends the loading state nor clears history.
            private boolean pageStarted = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                onActionStarted();
                pageStarted = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (pageStarted) {
                    onActionEnded();

                    // History is cleared only after the new page has finished loading, which
                    // leaves that page as the only entry and makes canGoBack false.
                    if (clearWebHistoryAfterLoad) {
                        webView.clearHistory();
                        clearWebHistoryAfterLoad = false;
                    }

                    pageStarted = false;
                    // canGoBack and the page title change with each load, so the buttons and title
                    // are refreshed here.
                    updateNavigationBar();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Any load error, whatever its errorCode, replaces the content with the bundled
                // no-connection page.
                showWebViewError(getResId("sdk4game_no_internet_connection", "raw"));
                pageStarted = false;
            }

            // Returning true tells WebView that the app handles the navigation itself, which it
            // does through loadUrlWithHeaders.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadUrlWithHeaders(view, url);
                return true;
            }
        });
        WebSettings webViewSettings = webView.getSettings();
        // Appends SDK identifiers to the default user agent rather than replacing it.
        webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + " 4game-mobile-sdk/1.5 4game-android-sdk/1.5");
        webViewSettings.setBuiltInZoomControls(false);
        webViewSettings.setUseWideViewPort(false);
        webViewSettings.setLoadWithOverviewMode(false);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        return webView;
    }

    @Override
    protected void onResume() {
        // On the first resume updateNetworkStatus starts the login, because lastConnectedState is
        // still null. The sticky connectivity broadcast delivered on registration finds the state
        // unchanged and does nothing.
        super.onResume();
        updateNavigationBar();
        updateNetworkStatus();
        registerReceiver(networkStatusChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Facebook and VKontakte request codes are handled. Any other code throws.
        switch (requestCode) {
            case 64206: // Facebook login
                if (resultCode == RESULT_OK) {
                    // After a native Facebook login, MeRequest fetches the user's id and email. On
                    // success they go to the page's callback. If the request fails, the page is
                    // told to use its web login.
                    final FacebookAccessToken accessToken = FacebookAccessToken.createFromNativeLogin(data.getExtras());
                    executeRequest(new MeRequest(this, accessToken), new RequestResultListener<MeRequest.Response>() {
                        @Override
                        public void onSuccess(MeRequest.Response response) {
                            socialNetworkSignIn("fb", accessToken.getToken(), response.getId(), response.getEmail());
                        }

                        @Override
                        public void onFailure(Exception ex, EnumSet<WebViewState> webViewContext) {
                            webSocialNetworkLogin("fb");
                        }
                    });
                } else {
                    // data can be null when the login is cancelled, hence the guard. A missing
                    // error type, UserCanceled or PermissionDenied counts as cancellation, and
                    // nothing is sent to the page.
                    String errorType = data != null && data.getExtras() != null ? data.getExtras().getString("com.facebook.platform.status.ERROR_TYPE") : null;
                    if (errorType == null || errorType.equals("UserCanceled") || errorType.equals("PermissionDenied")) {
                        //canceled
                    } else {
                        Log.e("Sdk4Game error", "Facebook login error: " + data.getExtras().getString("com.facebook.platform.status.ERROR_DESCRIPTION"));
                        webSocialNetworkLogin("fb");
                    }
                }
                break;
            case VkontakteLogin.DEFAULT_AUTHORIZE_ACTIVITY_CODE: // VKontakte login
                if (resultCode == RESULT_OK) {
                    String accessToken = data.getStringExtra("access_token");
                    // user_id arrives as an int extra and is turned into a string. If it or the
                    // token is missing, the page falls back to its web login.
                    String userId = data.hasExtra("user_id") ? String.valueOf(data.getIntExtra("user_id", 0)) : null;
                    if (accessToken == null || userId == null ) {
                        webSocialNetworkLogin("vk");
                    } else {
                        socialNetworkSignIn("vk", accessToken, userId, null);
                    }
                } else {
                    webSocialNetworkLogin("vk");
                }
                break;
            default:
                throw new RuntimeException("Unknown requestCode: " + requestCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves back in the top view's history, then closes an extra view, and only on
        // the base view with no history cancels the activity.
        if (!webViews.isEmpty() && webViews.peek().canGoBack()) {
            exposeNativeBridgeTo(webViews.peek(), historyUrl(-1));
            webViews.peek().goBack();
        } else if (webViews.size() > 1) {
            closeWebView();
        } else {
            finishAsCancel();
        }
    }

    private void updateNavigationBar() {
        if (!webViews.isEmpty()) {
            // Back shows when there is more than one view or the top view has history. Forward
            // needs both more than one view and forward history, so it stays hidden on the base
            // view.
            findViewById(getResId("backBtn", "id")).setVisibility(webViews.size() > 1 || !webViews.isEmpty() && webViews.peek().canGoBack() ? View.VISIBLE : View.GONE);
            findViewById(getResId("forwardBtn", "id")).setVisibility(webViews.size() > 1 && webViews.peek().canGoForward() ? View.VISIBLE : View.GONE);
            findViewById(getResId("closeBtn", "id")).setVisibility(webViews.size() > 1 ? View.VISIBLE : View.GONE);
            String title;
            if (!webViews.isEmpty()) {
                title = webViews.peek().getTitle();
            } else {
                title = "4game";
            }
            TextView textView = findViewById(getResId("title", "id"));
            // An empty or missing page title falls back to the fixed default title.
            if (title == null || title.length() <= 0) {
                title = "4game";
            }
            textView.setText(title);

            // The action bar is hidden while the error page is shown.
            findViewById(getResId("actionBar", "id")).setVisibility(!isError ? View.VISIBLE : View.GONE);
            findViewById(getResId("actionBar", "id")).requestLayout();
        } else {
            // Before any web view exists, there is nothing to navigate, so the bar stays hidden.
            findViewById(getResId("actionBar", "id")).setVisibility(View.GONE);
        }
    }

    private void updateNetworkStatus() {
        boolean isConnectedToInternet = isConnectedToInternet(SignInActivity.this);
        // Acts only on a change. Going online runs tryLogin with no context flags. Going offline
        // shows the bundled error page.
        if (lastConnectedState == null || isConnectedToInternet != lastConnectedState) {
            lastConnectedState = isConnectedToInternet;
            if (isConnectedToInternet(SignInActivity.this)) {
                tryLogin(false, EnumSet.noneOf(WebViewState.class));
            } else {
                showWebViewError(getResId("sdk4game_no_internet_connection", "raw"));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the page callback name so a social login result that arrives after recreation
        // can still reach the page.
        if (savedInstanceState.containsKey(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA)) {
            socialNetworkLoginCallback = savedInstanceState.getString(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (socialNetworkLoginCallback != null) {
            outState.putString(SOCIAL_NETWORK_LOGIN_CALLBACK_EXTRA, socialNetworkLoginCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts are only handled while the
        // activity is in the foreground.
        unregisterReceiver(networkStatusChangedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (allowOnlyPortraitMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The overlay shows at once and swallows taps. The spinner inside it appears only after the
     * delay. For example, a start followed by an end within 50 ms leaves both posted runnables
     * reading false, so the spinner never shows.
     */
    private void onActionStarted() {
        isLoading = true;
        spinnerContainer.setVisibility(View.VISIBLE);
        postHandler.postDelayed(updateProgressBarState, TIME_BEFORE_UPDATE_PROGRESS);
    }

    private void onActionEnded() {
        isLoading = false;
        spinnerContainer.setVisibility(View.INVISIBLE);
        postHandler.postDelayed(updateProgressBarState, TIME_BEFORE_UPDATE_PROGRESS);
    }

    /**
     * Only sets a flag. The next finished page load does the actual history clearing.
     */
    private void resetWebView() {
        clearWebHistoryAfterLoad = true;
    }

    /**
     * Adds the bridge only when the target URL's scheme and encoded authority (user info, host and
     * port) match the configured sign-in URL. An explicit port on only one side makes the
     * authorities differ, and the bridge is removed.
     */
    private void exposeNativeBridgeTo(final WebView webView, final String url) {
        Uri page = Uri.parse(url);
        Uri signInPage = Uri.parse(Sdk4GameInnerProperties.getSetting(this, "sdk4game_webview_url"));
        if (signInPage.getScheme().equals(page.getScheme()) && signInPage.getEncodedAuthority().equals(page.getEncodedAuthority())) {
            webView.addJavascriptInterface(nativeBridge, "NativeBridge");
        } else { //pages from elsewhere must not reach the app
            webView.removeJavascriptInterface("NativeBridge");
        }
    }

    /**
     * Reads the entry at current index plus step from the top view's back/forward list. Callers
     * must make sure that entry exists, which canGoBack or Forward's visibility rule ensures.
     */
    private String historyUrl(final int step) {
        WebBackForwardList history = webViews.peek().copyBackForwardList();
        return history.getItemAtIndex(history.getCurrentIndex() + step).getUrl();
    }

    /**
     * Sets the bridge for the target host before loading, then sends Accept-Language as the bare
     * language code of the default Locale, for example "en".
     */
    private void loadUrlWithHeaders(final WebView webView, final String url) {
        exposeNativeBridgeTo(webView, url);
        final Map<String, String> headers = new HashMap<String, String>(3);
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        webView.loadUrl(url, headers);
    }

    /**
     * Builds the sign-in URL from the app id, the vendor identifier and the context flags. It
     * loads into the top view, and a first view is created only when the stack is empty.
     */
    private void showWebView(EnumSet<WebViewState> webViewContext) {
        isError = false;
        resetWebView();
        String url = Sdk4GameInnerProperties.getWebViewUrl(
                this,
                appId,
                Sdk4GameInnerProperties.getIdentifierForVendor(this),
                webViewContext
        );
        loadUrlWithHeaders(getWebView(false), url);
    }

    /**
     * Reads the raw HTML resource fully into memory and loads it as data into the top view. Such a
     * page has no host for exposeNativeBridgeTo to check, so the bridge is attached directly.
     */
    private void showWebViewError(int htmlResId) {
        isError = true;
        resetWebView();

        InputStream inputStream = getResources().openRawResource(htmlResId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            IOUtils.copy(inputStream, byteArrayOutputStream);
        } catch (IOException e) {
            throw new RuntimeException();
        }

        WebView webView = getWebView(false);
        webView.addJavascriptInterface(nativeBridge, "NativeBridge"); //the page's retry button calls it
        webView.loadData(new String(byteArrayOutputStream.toByteArray()), "text/html; charset=\"UTF-8\"", null);
    }

    /**
     * Does nothing while offline, because updateNetworkStatus shows the error page in that case.
     * isLoginFailed ignores the stored token. Example: authType Any, viewType TryWithoutUI, no
     * token on the first call starts a sign-in without UI. If that fails, onError calls back with
     * isLoginFailed true, and the web page is shown.
     */
    private void tryLogin(final boolean isLoginFailed, final EnumSet<WebViewState> webViewContext) {
        if (isConnectedToInternet(this)) {
            String accessToken = Sdk4GameInnerProperties.getAccessToken(this);
            String userId = Sdk4GameInnerProperties.getUserId(this);
            Boolean isEmbryo = Sdk4GameInnerProperties.isEmbryo(this);
            // A stored token is used only if it, the user id and the isEmbryo flag are all
            // present, it has not expired, and this is not a retry after a failure.
            boolean haveAccessToken = !isLoginFailed && accessToken != null && userId != null && isEmbryo != null && !Sdk4GameInnerProperties.isAccessTokenExpired(this);
            // Works on a copy so the flags added below never change the caller's set.
            final EnumSet<WebViewState> contextCopy = webViewContext.clone();
            if (userId == null && !isLoginFailed) contextCopy.add(WebViewState.NewUser);
            if (userId != null && accessToken != null && Sdk4GameInnerProperties.isAccessTokenExpired(this))
                contextCopy.add(WebViewState.AccessTokenExpired);
            // Each login attempt starts from the base sign-in view, with every extra view closed.
            while (webViews.size() > 1) {
                closeWebView();
            }

            // Native login is tried only without a usable token, outside IS_4GAME_APP mode, not
            // just after an account manager attempt, and on API 14 or later. A true result means
            // the account manager callback will call tryLogin again.
            if (!noNativeLogin && !haveAccessToken && !IS_4GAME_APP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (tryNativeLogin()) return;
            }
            // Cleared here so a later attempt may ask the account manager again.
            noNativeLogin = false;
            if (IS_4GAME_APP && haveAccessToken) {
                completeAuthFor4GameApp();
            } else if (!haveAccessToken || (isEmbryo && authType == AuthType.Registered)) {
                switch (authType) {
                    case Registered:
                        contextCopy.add(WebViewState.NoEmbryo);
                        showWebView(contextCopy);
                        break;
                    case Any:
                        switch (viewType) {
                            case Default:
                                showWebView(contextCopy);
                                break;
                            case TryWithoutUI:
                                if (isLoginFailed) {
                                    showWebView(contextCopy);
                                } else {
                                    onActionStarted();
                                    sdk4GameHelperImpl.doEmbryoSignIn(SignInActivity.this, requestResultListener);
                                }
                                break;
                            default:
                                throw new RuntimeException("Unknown AuthType: " + authType);
                        }
                        break;
                    default:
                        throw new RuntimeException("Unknown AuthType: " + authType);
                }
            } else {
                // A usable stored token goes straight to the helper, which reports back through
                // requestResultListener.
                onActionStarted();
                sdk4GameHelperImpl.onHaveAccessToken(
                        SignInActivity.this,
                        requestResultListener,
                        userId,
                        accessToken,
                        isEmbryo
                );
            }
        }
    }

    /**
     * Requests a token for the first account of the account type and passes appId in the options.
     * The activity is passed so the account manager can show its own screens, and with a null
     * handler the callback runs on the main thread. Returns whether such a request was started.
     */
    private boolean tryNativeLogin() {
        boolean haveNativeAccounts = false;
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            Bundle options = new Bundle();
            options.putString(APP_ID_EXTRA, appId);
            accountManager.getAuthToken(accounts[0], ACCOUNT_TYPE, options, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        if (!future.isCancelled()) {
                            Bundle bnd = future.getResult();
                            if (bnd != null) {
                                // The returned string is the serialized AuthToken under
                                // KEY_AUTHTOKEN. It is stored as the current access token before
                                // login is retried.
                                AuthToken authToken = AuthToken.deserialize(bnd.getString(AccountManager.KEY_AUTHTOKEN));
                                Sdk4GameInnerProperties.setAccessTokenInfo(
                                        SignInActivity.this,
                                        authToken.getUserId(),
                                        authToken.getAccessToken(),
                                        authToken.getExpiresAt(), false
                                );
                            }
                        }
                    } catch (OperationCanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (AuthenticatorException e) {
                        e.printStackTrace();
                    }

                    // Runs after success and after every caught exception. The retried tryLogin
                    // then uses the stored token or moves to the web flow, without asking the
                    // account manager again.
                    noNativeLogin = true;
                    tryLogin(false, EnumSet.noneOf(WebViewState.class));
                }
            }, null);
            haveNativeAccounts = true;
        }
        return haveNativeAccounts;
    }

    /**
     * After the delay, calls the page's saved callback in the top view with the provider, token,
     * user id and email, or a null literal when there is no email. nativeSignIn must have set the
     * callback name before.
     */
    private void socialNetworkSignIn(final String socialNetwork, final String accessToken, final String userId, final String email) {
        onActionStarted();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getWebView(false).loadUrl(
                        "javascript:" + socialNetworkLoginCallback + "({\n" +
                                "    'provider': '" + socialNetwork + "',\n" +
                                "    'token': '" + accessToken + "',\n" +
                                "    'userId': '" + userId + "',\n" +
                                "    'email': " + (email != null ? "'" + email + "'" : "null") + "\n" +
                                "})"
                );
            }
        }, TIME_BEFORE_NATIVE_SIGN_IN);
    }

    /**
     * Calls the same page callback with an error of 404 and the provider, which signals the page
     * to run its own web login for that network.
     */
    private void webSocialNetworkLogin(final String socialNetwork) {
        onActionStarted();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getWebView(false).loadUrl("javascript:" + socialNetworkLoginCallback + "({'error': '404', 'provider': '" + socialNetwork + "'})");
            }
        }, TIME_BEFORE_NATIVE_SIGN_IN);
    }

    /**
     * When true, pushes a new full-size view and hides the previous one. When false, returns the
     * top view and creates the first one only if the stack is empty.
     */
    private WebView getWebView(boolean inNewWebView) {
        WebView result;
        if (webViews.isEmpty() || inNewWebView) {
            result = createWebView();
            if (!webViews.isEmpty()) {
                webViews.peek().setVisibility(View.INVISIBLE);
            }
            webViews.push(result);
            //noinspection ResourceType
            webViewsContainer.addView(result, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            updateNavigationBar();
        } else {
            result = webViews.peek();
        }
        return result;
    }

    /**
     * Pops the top view and shows the one below it. Closing the last view cancels the activity.
     */
    private void closeWebView() {
        if (!webViews.isEmpty()) {
            WebView popped = webViews.pop();
            webViewsContainer.removeView(popped);

            if (webViews.isEmpty()) {
                finishAsCancel();
            } else {
                webViews.peek().setVisibility(View.VISIBLE);
            }
            updateNavigationBar();
        }
    }

    /**
     * Logs the failure, then retries with isLoginFailed set, which ignores the stored token and
     * skips the path without UI, so the user lands on the web page.
     */
    private void onError(Exception ex, EnumSet<WebViewState> webViewContext) {
        ex.printStackTrace();
        Log.e("Sdk4Game error", String.valueOf(ex.getMessage()));
        tryLogin(true, webViewContext);
    }

    /**
     * Cancels with no result data, and the sign-in hook is notified with null.
     */
    private void finishAsCancel() {
        setResult(RESULT_CANCELED, null);
        Sdk4GameAirKostyl.onSignIn(null); //hack for air
        finish();
    }

    /**
     * Shows the loading overlay before the request is handed to a RequestTask that reports to
     * resultListener.
     */
    @Override
    public <T> void executeRequest(ApiRequest<T> request, RequestResultListener<T> resultListener) {
        onActionStarted();
        new RequestTask<T>(resultListener).execute(request);
    }

    /**
     * Resolves a resource by name in the running app's package. getIdentifier returns 0 when
     * nothing matches.
     */
    public int getResId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so every method that
     * touches views or state hands its work to runOnUiThread.
     */
    private class NativeBridge {

        @JavascriptInterface
        public void tryLogin() {
            Log.d("JS-METHOD", "tryLogin()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.tryLogin(false, EnumSet.noneOf(WebViewState.class));
                }
            });
        }

        @JavascriptInterface
        public void doEmbryoSignIn() {
            Log.d("JS-METHOD", "doEmbryoSignIn()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onActionStarted();
                    sdk4GameHelperImpl.doEmbryoSignIn(SignInActivity.this, requestResultListener);
                }
            });
        }

        @JavascriptInterface
        public void signedIn(final String userId, final String accessToken, final String accessTokenExpiresAt) {
            Log.d("JS-METHOD", "signedIn(" + userId + " " + accessTokenExpiresAt + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Long.parseLong throws on non-numeric text. Example: "3600" is below the
                    // limit and becomes now plus 3,600,000 ms. An absolute millisecond timestamp
                    // above the limit is kept as it is.
                    long expirationTimeMs = Long.parseLong(accessTokenExpiresAt);
                    if (expirationTimeMs < 2592000) { //small values are seconds relative to now
                        expirationTimeMs = expirationTimeMs * 1000 + System.currentTimeMillis();
                    }
                    Sdk4GameInnerProperties.setAccessTokenInfo(
                            SignInActivity.this,
                            userId,
                            accessToken,
                            expirationTimeMs, false
                    );
                    // In IS_4GAME_APP mode the new token is returned directly. Otherwise the
                    // helper turns it into a sign-in result, and isEmbryo is passed as false.
                    if (IS_4GAME_APP) {
                        completeAuthFor4GameApp();
                    } else {
                        onActionStarted();
                        sdk4GameHelperImpl.onHaveAccessToken(
                                SignInActivity.this,
                                requestResultListener,
                                userId,
                                accessToken,
                                false
                        );
                    }
                }
            });
        }

        @JavascriptInterface
        public void nativeSignIn(final String socialNetwork, final String appId, final String callback) {
            Log.d("JS-METHOD", "nativeSignIn(" + socialNetwork + " " + appId + " " + callback + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    socialNetworkLoginCallback = callback;
                    if (socialNetwork.equals("fb")) {
                        webSocialNetworkLogin(socialNetwork);
                    } else if (socialNetwork.equals("vk")) {
                        if (!VkontakteLogin.tryNativeLogin(SignInActivity.this, appId)) {
                            webSocialNetworkLogin(socialNetwork);
                        }
                    } else {
                        throw new RuntimeException("Unknown social network alias: " + socialNetwork);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openWebView(final String url) {
            Log.d("JS-METHOD", "openWebView(" + url + ")");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrlWithHeaders(getWebView(true), url);
                }
            });
        }

        @JavascriptInterface
        public void openBrowser(final String url) {
            Log.d("JS-METHOD", "openBrowser(" + url + ")");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }

        @JavascriptInterface
        public void updateNavigationBar() {
            Log.d("JS-METHOD", "updateNavigationBar()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.updateNavigationBar();
                }
            });
        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d("JS-METHOD", "closeWebView()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SignInActivity.this.closeWebView();
                }
            });
        }

        @JavascriptInterface
        public void postMessageToWebView(final String message, final String data) {
            Log.d("JS-METHOD", "postMessageToWebView(" + message + " " + data + ")");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webViews.get(Math.max(0, webViews.size() - 1)).loadUrl(
                                    "javascript:receiveMessageFromWebView(\"" + message + "\", " + data + ")"
                            );
                        }
                    });
                }
            }, TIME_BEFORE_NATIVE_SIGN_IN);
        }
    }
}
