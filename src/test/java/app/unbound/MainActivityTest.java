package app.unbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;
    private TextView status;
    private ShadowWebView shadowWeb;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        status = (TextView) root.getChildAt(1);
        shadowWeb = shadowOf(web);
    }

    @Test
    public void startLoadsTheSiteUnderTheOpeningText() {
        assertEquals("https://unbound.example/", shadowWeb.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.opening), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" UnboundApp"));
        assertTrue(shadowWeb.getJavascriptInterface("Unbound") != null);
    }
}
