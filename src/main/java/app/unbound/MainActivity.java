/*
 * Hosts the web app in a full-screen WebView and sends wallet links and wallet-button clicks out
 * to installed wallet apps. onCreate lays a status overlay over the WebView, configures it,
 * installs the file-chooser and navigation clients, and loads HOME through openHome. After each
 * page finishes, the injected HOOK script catches wallet-button clicks and calls the Bridge, while
 * link navigations pass through route. Both paths end in openNamed, which builds a wallet-specific
 * link and starts it with startView. The shared state is the failed flag that drives the overlay,
 * the pending file callback, and two timestamps that throttle wallet launches and back-press
 * exits.
 */
package app.unbound;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String HOME = "https://unbound.example/";
    /**
     * Request code that onActivityResult uses to recognise the file-picker result.
     */
    private static final int FILE_REQUEST = 44;
    private static final int PAGE = Color.parseColor("#070b14");
    // Catches clicks on wallet buttons and hands them to the native bridge.
    private static final String HOOK =
        "(function(){if(window.__unboundHook)return;window.__unboundHook=true;"
        + "document.addEventListener('click',function(e){var n=e.target;"
        + "if(n&&n.nodeType===3)n=n.parentElement;"
        + "var b=n&&n.closest?n.closest('button'):null;if(!b)return;"
        + "var t=b.innerText||b.textContent||'';var w='';"
        + "if(t.indexOf('TokenPocket')>=0)w='TokenPocket';"
        + "else if(t.indexOf('MetaMask')>=0)w='MetaMask';"
        + "else if(t.indexOf('Phantom')>=0)w='Phantom';"
        + "else if(t.indexOf('Solflare')>=0)w='Solflare';"
        + "if(!w||!window.Unbound||typeof window.Unbound.openInWallet!=='function')return;"
        + "e.preventDefault();e.stopPropagation();e.stopImmediatePropagation();"
        + "var chain='solana';try{var saved=localStorage.getItem('facewallet.loginchain.v1')||'';"
        + "if(saved)chain=saved;}catch(x){}"
        + "window.Unbound.openInWallet(w,chain);},true);})();";

    private WebView web;
    private TextView status;
    /**
     * Pending chooser callback from the page; at most one is held, and the code sends it a value
     * and clears it before holding another.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Uptime of the last back press that showed the exit toast; zero until then.
     */
    private long backAt;
    /**
     * Uptime of the last successful wallet launch, which openNamed uses to drop repeat requests
     * within 700 ms.
     */
    private long walletOpenedAt;
    /**
     * True after a main-frame load error until the next page start or openHome; it keeps the
     * overlay visible and makes it act as a retry button.
     */
    private boolean failed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PAGE);
        try {
            // Constructing a WebView throws when the system WebView is unavailable; the activity
            // then shows only a message and returns, leaving web and status null, which is why
            // onBackPressed checks web.
            web = new WebView(this);
        } catch (RuntimeException error) {
            setContentView(message(getString(R.string.webview_missing)));
            return;
        }
        web.setBackgroundColor(PAGE);
        status = message(getString(R.string.opening));
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // status is added after web, so it covers the page until onPageFinished hides it.
        root.addView(status, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status.setOnClickListener(view -> {
            if (failed) openHome();
        });
        setContentView(root);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends a marker to the default user agent so the site can tell that it runs inside this
        // app.
        settings.setUserAgentString(settings.getUserAgentString() + " UnboundApp");
        // The name Unbound is what HOOK looks up as window.Unbound.
        web.addJavascriptInterface(new Bridge(), "Unbound");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A new chooser request first answers any still-pending one with null, so the
                // earlier request is not left unanswered.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                try {
                    startActivityForResult(Intent.createChooser(pick,
                        getString(R.string.app_name)), FILE_REQUEST);
                } catch (ActivityNotFoundException error) {
                    fileCallback = null;
                    callback.onReceiveValue(null);
                }
                // Returning true tells the WebView that this activity will answer the callback
                // itself.
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the WebView's own load; route decides per URL, and
                // whether the request is for the main frame matters only for other http(s) sites.
                Uri url = request == null ? null : request.getUrl();
                if (url == null) return false;
                return route(url, request.isForMainFrame());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished also follows a main-frame error; the failure text then stays.
                if (!failed) status.setVisibility(View.GONE);
                // HOOK is injected after every page load; its window.__unboundHook flag stops a
                // second injection on the same page from adding another listener.
                view.evaluateJavascript(HOOK, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored, so a failed image or script does not replace the
                // page with the failure text.
                if (request == null || !request.isForMainFrame()) return;
                failed = true;
                status.setText(getString(R.string.page_failed));
                status.setVisibility(View.VISIBLE);
            }
        });
        openHome();
    }

    private void openHome() {
        failed = false;
        status.setText(getString(R.string.opening));
        status.setVisibility(View.VISIBLE);
        web.loadUrl(HOME);
    }

    /**
     * Custom wallet schemes are always taken over. For http(s), wallet hosts are diverted, HOME's
     * own hosts and subframe loads stay in the WebView, and other top-level pages go to the system
     * browser; such a page returns true after ACTION_VIEW even if no app took it. Any other scheme
     * returns false and is left to the WebView.
     */
    private boolean route(Uri url, boolean main) {
        String scheme = url.getScheme() == null ? "" : url.getScheme();
        String raw = url.toString();
        if ("intent".equals(scheme)) return openIntent(raw);
        if ("tpdapp".equals(scheme) || "tpoutside".equals(scheme)) return openTokenPocket(raw);
        if ("phantom".equals(scheme)) return openNamed("Phantom", "solana");
        if ("solflare".equals(scheme)) return openNamed("Solflare", "solana");
        if ("metamask".equals(scheme)) return openNamed("MetaMask", "ethereum");

        String host = url.getHost() == null ? "" : url.getHost();
        if ("https".equals(scheme) || "http".equals(scheme)) {
            if (host.equals("phantom.app") || host.equals("phantom.com"))
                return openNamed("Phantom", "solana");
            if (host.equals("solflare.com"))
                return openNamed("Solflare", "solana");
            if (host.equals("metamask.app.link") || host.equals("metamask.io"))
                return openNamed("MetaMask", "ethereum");
            // Any host containing this text matches, not only an exact host.
            if (host.contains("tokenpocket")) return openNamed("TokenPocket", "solana");
            if (ours(host)) return false;
            if (!main) return false;
            // Foreign top-level pages go to the system browser.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (Exception ignored) {
            }
            return true;
        }
        return false;
    }

    private boolean ours(String host) {
        // Matches the bare host or any subdomain; because of the leading dot, a host that merely
        // ends in the same letters without a dot does not match.
        return "unbound.example".equals(host) || host.endsWith(".unbound.example");
    }

    /**
     * Parses an intent: URI and reroutes it, by target package or data scheme, to the matching
     * wallet handler; anything else is started as given.
     */
    private boolean openIntent(String raw) {
        try {
            Intent intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With BROWSABLE added and the component and selector cleared, the page cannot target
            // a specific activity, and the system resolves the intent only through browsable
            // filters.
            intent.setComponent(null);
            intent.setSelector(null);
            Uri data = intent.getData();
            String scheme = data == null || data.getScheme() == null ? "" : data.getScheme();
            String packageId = intent.getPackage() == null ? "" : intent.getPackage();
            if ("vip.mytokenpocket".equals(packageId)
                    || "tpdapp".equals(scheme) || "tpoutside".equals(scheme))
                return openTokenPocket(data == null ? raw : data.toString());
            if ("app.phantom".equals(packageId) || "phantom".equals(scheme))
                return openNamed("Phantom", "solana");
            if ("io.metamask".equals(packageId) || "metamask".equals(scheme))
                return openNamed("MetaMask", "ethereum");
            if ("com.solflare.mobile".equals(packageId) || "solflare".equals(scheme))
                return openNamed("Solflare", "solana");
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
            // Any failure, including a malformed URI or no matching activity, still returns true,
            // so the WebView never tries to load the intent: URL itself.
            return true;
        }
    }

    /**
     * Reads the chain from a JSON object in the params query parameter, or in param if params is
     * missing or empty. For example, params={"chain":"bnb"} gives bnb, which tpChain later turns
     * into bsc. A missing key, bad JSON or an unparsable URI keeps solana.
     */
    private boolean openTokenPocket(String raw) {
        String chain = "solana";
        try {
            Uri uri = Uri.parse(raw);
            String params = uri.getQueryParameter("params");
            if (params == null || params.isEmpty()) params = uri.getQueryParameter("param");
            if (params != null && !params.isEmpty()) {
                String parsed = new JSONObject(params).optString("chain", "");
                if (!parsed.isEmpty()) chain = parsed;
            }
        } catch (Exception ignored) {
        }
        return openNamed("TokenPocket", chain);
    }

    private String pageFor(String chain) {
        String selected = chain == null || chain.isEmpty() ? "solana" : chain;
        // For example, a null or empty chain gives HOME followed by ?fwchain=solana; the chain is
        // encoded so it cannot add extra query parameters.
        return HOME + "?fwchain=" + Uri.encode(selected);
    }

    /**
     * Builds a link that asks the wallet to open pageFor(chain) in its own browser, pins it to the
     * wallet's package and launches it. It always returns true, so when called from route it also
     * stops the WebView's navigation, whether the wallet started, the call was throttled, or a
     * toast reported the wallet missing.
     */
    private boolean openNamed(String wallet, String chain) {
        // Ignore repeated requests right after a wallet was launched.
        if (SystemClock.uptimeMillis() - walletOpenedAt < 700)
            return true;
        // The throttle compares uptime, so after a launch at 10000 ms a call at 10500 ms returns
        // true with nothing started. The page URL, which already holds an encoded chain, is
        // encoded again so it fits into the wallet link as one path segment.
        String page = Uri.encode(pageFor(chain));
        String packageId = storeId(wallet);
        // An unknown wallet name, such as the empty string the Bridge passes for null, leaves
        // intent null, as does a JSON failure; startView then fails and the missing-wallet toast
        // shows.
        Intent intent = null;
        if ("Phantom".equals(wallet)) {
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://phantom.app/ul/browse/" + page
                    + "?ref=" + Uri.encode(HOME)));
        } else if ("Solflare".equals(wallet)) {
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://solflare.com/ul/v1/browse/" + page
                    + "?ref=" + Uri.encode(HOME)));
        } else if ("MetaMask".equals(wallet)) {
            String network = chain == null ? "ethereum" : chain;
            intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://metamask.app.link/dapp/unbound.example/?fwchain="
                    + Uri.encode(network)));
        } else if ("TokenPocket".equals(wallet)) {
            try {
                JSONObject params = new JSONObject();
                params.put("url", pageFor(chain));
                params.put("chain", tpChain(chain));
                params.put("source", "Unbound");
                intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tpdapp://open?params=" + Uri.encode(params.toString())));
            } catch (Exception ignored) {
            }
        }
        if (intent != null && packageId != null)
            intent.setPackage(packageId);
        if (startView(intent)) {
            // The timestamp is set only on success, so a failed launch does not block a retry.
            walletOpenedAt = SystemClock.uptimeMillis();
            return true;
        }
        Toast.makeText(this, R.string.wallet_missing, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Maps chain names to the codes placed in the tpdapp params; for example, bnb gives bsc, and
     * any unlisted or null chain falls back to solana.
     */
    private String tpChain(String chain) {
        if ("ethereum".equals(chain)) return "eth";
        if ("bnb".equals(chain)) return "bsc";
        if ("base".equals(chain)) return "base";
        if ("polygon".equals(chain)) return "polygon";
        if ("bitcoin".equals(chain)) return "btc";
        return "solana";
    }

    /**
     * Package that each wallet link is first pinned to; null for unknown names, in which case
     * openNamed sets no package.
     */
    private String storeId(String wallet) {
        if ("Phantom".equals(wallet)) return "app.phantom";
        if ("Solflare".equals(wallet)) return "com.solflare.mobile";
        if ("TokenPocket".equals(wallet)) return "vip.mytokenpocket";
        if ("MetaMask".equals(wallet)) return "io.metamask";
        return null;
    }

    // Tries the wallet package first, then any handler for the link.
    private boolean startView(Intent intent) {
        if (intent == null) return false;
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
        }
        // Clearing the package lets the link resolve to any handler, such as a browser for the
        // https wallet links.
        intent.setPackage(null);
        try {
            startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private TextView message(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(16);
        // Padding is in pixels and is not scaled by screen density.
        view.setPadding(48, 48, 48, 48);
        return view;
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Results for other request codes, or results arriving with no pending callback, are
        // ignored.
        if (request != FILE_REQUEST || fileCallback == null) return;
        // Only the single Uri from getData is passed on; a cancelled or empty pick sends null,
        // which the WebView treats as no file chosen.
        Uri[] result = code == RESULT_OK && data != null && data.getData() != null
            ? new Uri[]{data.getData()} : null;
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; the exit check applies only when there is no page
        // to go back to.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A second press within 1800 ms exits. Pressing at 5000 ms shows the toast and stores
        // 5000; a press at 6000 ms comes 1000 ms later and finishes the activity.
        if (now - backAt < 1800) {
            super.onBackPressed();
            return;
        }
        backAt = now;
        Toast.makeText(this, R.string.press_exit, Toast.LENGTH_SHORT).show();
    }

    private final class Bridge {
        @JavascriptInterface
        public void openInWallet(String wallet, String chain) {
            // JavascriptInterface methods run on a WebView background thread, so the call moves to
            // the UI thread, where openNamed's field writes, startActivity and Toast run. A null
            // wallet becomes the empty string, which ends in the missing-wallet toast, and a null
            // chain becomes solana.
            runOnUiThread(() -> openNamed(wallet == null ? "" : wallet,
                chain == null ? "solana" : chain));
        }
    }
}
