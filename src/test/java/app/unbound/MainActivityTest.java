/*
 * Drives MainActivity under Robolectric and checks its WebView setup, status text, link routing,
 * wallet launches, file chooser and back handling. start builds the activity after moving the
 * clock forward, then takes the WebView and status TextView from the first child of the content
 * view and caches the installed WebViewClient. Every test works through those fields. route feeds
 * a fake request to shouldOverrideUrlLoading. wallet adds a one-second clock step before routing
 * so the launch throttle never interferes. tokenPocket unpacks the JSON params of a tpdapp link.
 * Tests that call checkActivities(true) make startActivity fail unless a matching activity is
 * registered, which drives the fallback paths.
 */
package app.unbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact URL the activity loads first; routing treats its host and its subdomains as the
     * app's own.
     */
    private static final String HOME = "https://unbound.example/";
    /**
     * Already percent-encoded, so tests compare it character for character with the path segment
     * the activity builds for the https browse links; the ref query after it is encoded the same
     * way.
     */
    private static final String SOLANA_PAGE = "https%3A%2F%2Funbound.example%2F%3Ffwchain%3Dsolana";

    private MainActivity activity;
    private ShadowActivity shadowActivity;
    private WebView web;
    private TextView status;
    private ShadowWebView shadowWeb;
    /**
     * The client the activity passed to setWebViewClient; since no page really loads, tests call
     * its callbacks by hand.
     */
    private WebViewClient client;

    @Before
    public void start() {
        // A phone's uptime is far past MainActivity's 700 ms and 1800 ms windows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // setup() runs create, start and resume, so the first loadUrl has already happened when
        // each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowActivity = shadowOf(activity);
        // Assumes the layout is a ViewGroup with the WebView at index 0 and the status text at
        // index 1; reordering them breaks these casts.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        status = (TextView) root.getChildAt(1);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
    }

    @Test
    public void startLoadsTheSiteUnderTheOpeningText() {
        assertEquals(HOME, shadowWeb.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.opening), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Only the suffix is checked, so the default user agent before it may be anything.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" UnboundApp"));
        assertNotNull(shadowWeb.getJavascriptInterface("Unbound"));
    }

    @Test
    public void pageFinishedHidesTheTextAndInjectsTheWalletButtonScript() {
        // The check looks only for the call into the "Unbound" bridge inside the last evaluated
        // script, not for the whole script.
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, status.getVisibility());
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("window.Unbound.openInWallet(w,chain)"));
    }

    @Test
    public void mainFrameErrorShowsTextThatReloadsTheSiteWhenTapped() {
        client.onPageFinished(web, HOME);
        // An error on a subresource (isForMainFrame false) leaves the text hidden, and tapping it
        // does nothing: about:blank stays the last loaded URL.
        client.onReceivedError(web, request("https://cdn.example/a.js", false), null);
        assertEquals(View.GONE, status.getVisibility());
        web.loadUrl("about:blank");
        status.performClick();
        assertEquals("about:blank", shadowWeb.getLastLoadedUrl());

        // A main-frame error followed by onPageFinished for the same URL keeps the text visible
        // with page_failed, so the error outranks the rule that a finished page hides the text.
        client.onReceivedError(web, request(HOME, true), null);
        client.onPageFinished(web, HOME);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(activity.getString(R.string.page_failed), status.getText().toString());
        // Tapping after a failure reloads HOME and puts the opening text back.
        status.performClick();
        assertEquals(HOME, shadowWeb.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.opening), status.getText().toString());

        // After a failure, the next page that loads (going back, for one) hides the text again.
        client.onReceivedError(web, request(HOME, true), null);
        client.onPageFinished(web, HOME);
        // onPageStarted for a new URL clears the failure, so the finish that follows hides the
        // text again.
        client.onPageStarted(web, HOME + "about", null);
        client.onPageFinished(web, HOME + "about");
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void ownHostsStayAndForeignTopLevelLinksGoToTheBrowser() {
        // Returning false means the WebView keeps the load: the exact host, a subdomain, and a
        // foreign link outside the main frame all stay, and nothing is started.
        assertFalse(route("https://unbound.example/market", true));
        assertFalse(route("https://app.unbound.example/", true));
        assertFalse(route("https://news.example/frame", false));
        assertNull(shadowActivity.getNextStartedActivity());

        // This host ends with the same letters as HOME's yet counts as foreign, so matching must
        // respect domain boundaries rather than a plain suffix; the link goes out as an
        // ACTION_VIEW intent.
        assertTrue(route("https://notunbound.example/", true));
        Intent browser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://notunbound.example/", browser.getDataString());
    }

    @Test
    public void walletLinksOpenTheWalletsLinkToTheSitePinnedToItsPackage() {
        // A wallet's custom-scheme link loses its own path and becomes that wallet's https browse
        // link carrying the encoded page and ref=HOME, pinned with setPackage.
        Intent phantom = wallet("phantom://connect");
        assertEquals("app.phantom", phantom.getPackage());
        assertEquals("https://phantom.app/ul/browse/" + SOLANA_PAGE + "?ref=https%3A%2F%2Funbound.example%2F",
            phantom.getDataString());
        Intent solflare = wallet("solflare://x");
        assertEquals("com.solflare.mobile", solflare.getPackage());
        assertEquals("https://solflare.com/ul/v1/browse/" + SOLANA_PAGE + "?ref=https%3A%2F%2Funbound.example%2F",
            solflare.getDataString());
        // This wallet uses a different form: host and path with an unencoded fwchain query, and
        // ethereum instead of solana.
        Intent metamask = wallet("metamask://x");
        assertEquals("io.metamask", metamask.getPackage());
        assertEquals("https://metamask.app.link/dapp/unbound.example/?fwchain=ethereum", metamask.getDataString());

        // https links on a wallet's own domain get pinned to the same package.
        assertEquals("app.phantom", wallet("https://phantom.app/download").getPackage());
        assertEquals("com.solflare.mobile", wallet("https://solflare.com/").getPackage());
        assertEquals("io.metamask", wallet("https://metamask.app.link/x").getPackage());
    }

    @Test
    public void walletLinkWithoutTheAppGoesToAnyHandlerElseShowsTheToast() {
        // With nothing installed, the link is still consumed (true), nothing starts, and a
        // wallet_missing toast is shown.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(route("phantom://connect", true));
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(activity.getString(R.string.wallet_missing), ShadowToast.getTextOfLatestToast());

        // Registering a generic https VIEW handler lets the fallback go through: the same browse
        // link goes out with no package, so any https handler can take it.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        Intent unpinned = wallet("phantom://connect");
        assertNull(unpinned.getPackage());
        assertTrue(unpinned.getDataString().startsWith("https://phantom.app/ul/browse/"));
    }

    @Test
    public void secondWalletRequestWithin700msOfALaunchIsIgnored() {
        // At 600 ms after a launch the request is consumed but dropped; at 600+100=700 ms it goes
        // through, so the window blocks elapsed times below 700 only.
        assertNotNull(wallet("phantom://connect"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue(route("solflare://x", true));
        assertNull(shadowActivity.getNextStartedActivity());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(route("solflare://x", true));
        assertEquals("com.solflare.mobile", shadowActivity.getNextStartedActivity().getPackage());
    }

    @Test
    public void tokenPocketGetsTheChainFromTheLinkPayload() throws Exception {
        // The chain from the params JSON is mapped to the wallet's own code (ethereum to eth, bnb
        // to bsc), the url carries fwchain, and source is fixed.
        JSONObject params = tokenPocket(wallet("tpdapp://open?params=" + Uri.encode("{\"chain\":\"ethereum\"}")));
        assertEquals("https://unbound.example/?fwchain=ethereum", params.getString("url"));
        assertEquals("eth", params.getString("chain"));
        assertEquals("Unbound", params.getString("source"));
        assertEquals("bsc", tokenPocket(wallet("tpoutside://x?param=" + Uri.encode("{\"chain\":\"bnb\"}"))).getString("chain"));
        // An unparsable payload, or a link with no payload, falls back to solana for both chain
        // and url.
        JSONObject bad = tokenPocket(wallet("tpdapp://open?params=%7Bnot-json"));
        assertEquals("solana", bad.getString("chain"));
        assertEquals("https://unbound.example/?fwchain=solana", bad.getString("url"));
        assertEquals("solana", tokenPocket(wallet("https://www.tokenpocket.pro/app")).getString("chain"));
    }

    @Test
    public void intentLinksGoToTheNamedWalletOrOnlyToBrowsableActivities() {
        // An intent: URI that names a package keeps it; a tpdapp scheme with no package gets the
        // wallet's package.
        assertEquals("app.phantom", wallet("intent://browse#Intent;scheme=https;package=app.phantom;end").getPackage());
        assertEquals("vip.mytokenpocket", wallet("intent://open#Intent;scheme=tpdapp;end").getPackage());

        Intent other = wallet("intent://scan/#Intent;scheme=zxing;component=com.scanner/.Private;"
            + "SEL;component=com.scanner/.Hidden;end");
        assertEquals("zxing://scan/", other.getDataString());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(other.getComponent());
        assertNull(other.getSelector());

        // A malformed intent: URI is still consumed rather than loaded in the WebView.
        assertTrue(route("intent:#Intent;S.broken", true));
    }

    @Test
    public void walletButtonsOpenTheWalletOnTheGivenChain() throws Exception {
        // Found by reflection; the JavascriptInterface annotation is what exposes the method to
        // page script, and setAccessible lets invoke work whatever the class's visibility.
        Object bridge = shadowWeb.getJavascriptInterface("Unbound");
        Method open = bridge.getClass().getMethod("openInWallet", String.class, String.class);
        assertTrue(open.isAnnotationPresent(JavascriptInterface.class));
        open.setAccessible(true);
        // Both the wallet name and the chain come from the page; the chain ends up in fwchain.
        open.invoke(bridge, "MetaMask", "base");
        assertEquals("https://metamask.app.link/dapp/unbound.example/?fwchain=base",
            shadowActivity.getNextStartedActivity().getDataString());

        // Moving past the throttle window keeps the second call from being swallowed; an unknown
        // wallet name starts nothing and shows wallet_missing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        open.invoke(bridge, "Unknown", "solana");
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(activity.getString(R.string.wallet_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        // One-element arrays let the lambdas record what each callback received.
        boolean[] firstAnswered = new boolean[1];
        assertTrue(chrome.onShowFileChooser(web, value -> firstAnswered[0] = value == null, null));
        ShadowActivity.IntentForResult pick = shadowActivity.getNextStartedActivityForResult();
        // The picker is started for result with code 44 and wraps an ACTION_GET_CONTENT intent as
        // EXTRA_INTENT.
        assertEquals(44, pick.requestCode);
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());

        // A new chooser answers the pending one with null.
        Uri[][] picked = new Uri[1][];
        // Opening a second chooser answers the first with null, so the page's first callback is
        // not left pending.
        chrome.onShowFileChooser(web, value -> picked[0] = value, null);
        assertTrue(firstAnswered[0]);
        Uri file = Uri.parse("content://files/1");
        // A result under another request code (45) is ignored, and the pending callback stays
        // unanswered.
        shadowActivity.callOnActivityResult(45, Activity.RESULT_OK, new Intent().setData(file));
        assertNull(picked[0]);
        // receiveResult delivers under the original request code; the data URI reaches the page as
        // a one-element array.
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        boolean[] cancelled = new boolean[1];
        chrome.onShowFileChooser(web, value -> cancelled[0] = value == null, null);
        // A cancelled result with no data answers null.
        shadowActivity.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileChooserWithoutAPickerAppAnswersNullAtOnce() {
        // With no picker to resolve, onShowFileChooser still returns true and answers null at
        // once, so the page is not left waiting.
        shadowOf(activity.getApplication()).checkActivities(true);
        boolean[] answered = new boolean[1];
        assertTrue(shadowWeb.getWebChromeClient().onShowFileChooser(web, value -> answered[0] = value == null, null));
        assertTrue(answered[0]);
    }

    @Test
    public void backGoesBackInTheWebViewOrExitsOnASecondPressWithin1800ms() {
        // While the WebView has history, back navigates in it instead of finishing.
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWeb.setCanGoBack(false);
        // The first press at the root shows press_exit. A press at exactly 1800 ms does not exit,
        // so the window excludes 1800, and that press restarts it. A press 1700 ms later then
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1800));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1700));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * True means the activity took the link (launched, dropped or toasted); false means the
     * WebView loads it.
     */
    private boolean route(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(web, request(url, mainFrame));
    }

    /** Routes a link once the 700 ms window of an earlier launch has passed; returns what started. */
    private Intent wallet(String url) {
        // One second clears the 700 ms throttle, so each call starts fresh; the link must be
        // consumed, and the result is null if nothing started.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue(route(url, true));
        return shadowActivity.getNextStartedActivity();
    }

    private static JSONObject tokenPocket(Intent intent) throws Exception {
        assertEquals("vip.mytokenpocket", intent.getPackage());
        Uri link = intent.getData();
        assertEquals("tpdapp://open", link.getScheme() + "://" + link.getHost());
        return new JSONObject(link.getQueryParameter("params"));
    }

    /**
     * Only the URL and the main-frame flag vary; no redirect and hasGesture true make routing see
     * a plain user tap.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
