/*
 * Exercises TitanWebView and ScExternalWebView the way the engine calls them. It covers loading,
 * showing and placing the in-game web view, reporting page events and navigation-bar taps to the
 * engine log, recovering from a dead renderer, bridge messages, timeouts and closing. It then
 * checks swipes, file choosing and full-screen video, and finally the Custom Tabs browser and how
 * it reports being closed. Web view callbacks are fired by hand on the installed client objects,
 * because Robolectric's web view loads no real pages.
 */
package com.sellerex.titan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs 15 and 16: the in-game web view and the external browser, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @Rule
    public final EngineLog engine = new EngineLog();

    private GameApp game;

    @Before
    public void start() {
        game = Robolectric.buildActivity(GameApp.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the smallest request that onReceivedHttpError needs: a main-frame GET with no
     * headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void webViewLoadsShowsReportsAndBridges() {
        TitanWebView web = new TitanWebView();
        web.setObjPtr(7);
        web.init(false, false, false);
        web.setShowNavigationBar(true);
        web.setNavigationBarTrailingButton("ic_close");
        String news = "http://127.0.0.1:8080/news";
        // The cookie strings are stored for the page's URL before it loads, as the cookie check
        // below confirms.
        web.loadURL(news, new String[]{"session=abc"});
        idle();
        assertEquals(news, shadowOf(web.m_webView).getLastLoadedUrl());
        assertEquals("session=abc", CookieManager.getInstance().getCookie(news));

        // Page events are fired straight on the installed client, and each one must reach the
        // engine log.
        WebViewClient client = shadowOf(web.m_webView).getWebViewClient();
        client.onPageStarted(web.m_webView, news, null);
        client.onPageFinished(web.m_webView, news);
        client.onReceivedHttpError(web.m_webView, request(news),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
        idle();
        assertTrue(engine.lines().contains("TitanWebView.onPageStarted(\"" + news + "\")"));
        assertTrue(engine.lines().contains("TitanWebView.onPageFinished(\"" + news + "\")"));
        // An HTTP error is reported through the same error call as other failures, carrying the
        // response's reason phrase.
        assertTrue(engine.lines().contains("TitanWebView.onReceivedError(\"" + news + "\", \"Not Found\")"));

        // With the last argument at 1, the position and size arrive unchanged as the container's
        // margins and layout size.
        web.show(10, 20, 200, 100, 1f);
        idle();
        assertTrue(web.isVisible());
        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) web.m_webViewContainer.getLayoutParams();
        assertEquals(10, at.leftMargin);
        assertEquals(20, at.topMargin);
        assertEquals(200, at.width);
        assertEquals(100, at.height);
        assertEquals(View.VISIBLE, web.m_navigationBarView.getVisibility());

        // The page's renderer dies: a new web view takes its place, showing the same page as before.
        WebView gone = web.m_webView;
        web.setAlpha(1f);
        client.onRenderProcessGone(gone, null);
        idle();
        assertTrue(shadowOf(gone).wasDestroyCalled());
        // The replacement view keeps the alpha that was set before the crash and reloads the last
        // URL.
        assertEquals(1f, web.m_webView.getAlpha(), 0f);
        assertEquals(news, shadowOf(web.m_webView).getLastLoadedUrl());

        // The text holds % and #, which loadData treats specially; the data is checked after
        // Base64 decoding, so it must arrive byte for byte.
        web.loadHTML("<p>100% free, #1</p>");
        idle();
        ShadowWebView.LoadData page = shadowOf(web.m_webView).getLastLoadData();
        assertEquals("<p>100% free, #1</p>", new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // One tap on each button; the close button reports the closing and also produces exactly
        // one hideNative call.
        web.m_navigationBarView.findViewById(R.id.titan_webview_nav_trailing).performClick();
        web.m_navigationBarView.findViewById(R.id.titan_webview_nav_close).performClick();
        idle();
        assertEquals(1, engine.count("TitanWebView.onNavigationBarTrailingAction"));
        assertEquals(1, engine.count("TitanWebView.onWebViewClosed"));
        assertEquals(1, engine.count("TitanWebView.hideNative"));

        // A page's bridge message goes to the engine, and its answer back to the page's callback.
        web.postMessage("claimReward", "{\"id\":3}", "cb_1");
        idle();
        assertTrue(engine.lines().contains("TitanWebView.postMessage(\"claimReward\", \"{\"id\":3}\")"));
        // The engine's reply, empty here, is passed as a JavaScript string to the callback
        // registered under the id that the page supplied.
        assertTrue(shadowOf(web.m_webView).getLastEvaluatedJavascript().contains("window.__bridgeCallbacks[\"cb_1\"](\"\")"));

        // Once the deletion is reported, no cookie remains for the news URL.
        web.deleteCookies();
        idle();
        assertEquals(1, engine.count("TitanWebView.onCookiesDeleted"));
        assertNull(CookieManager.getInstance().getCookie(news));

        // A page that does not finish in time is reported as an error.
        web.setTimeoutMs(1000);
        web.loadURL("http://127.0.0.1:8080/slow");
        idle();
        // Exactly the 1000 ms timeout passes without onPageFinished, and that yields a timed-out
        // error for the URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(engine.lines().contains("TitanWebView.onReceivedError(\"http://127.0.0.1:8080/slow\", \"Connection timed out\")"));

        web.hide();
        idle();
        // Hiding clears the visibility that show set.
        assertFalse(web.isVisible());

        // The destruction and the detaching are checked only after the blank page has finished.
        WebView closed = web.m_webView;
        web.close();
        idle();
        // The about:blank load that close() starts still finishes afterwards.
        client.onPageFinished(closed, "about:blank");
        idle();
        assertTrue(shadowOf(closed).wasDestroyCalled());
        assertNull(web.m_webViewContainer.getParent());
    }

    @Test
    public void webViewSwipesChoosesFilesAndPlaysVideoFullScreen() {
        TitanWebView web = new TitanWebView();
        web.init(false, false, false);
        idle();
        // A swipe to the right is told to the engine.
        long now = android.os.SystemClock.uptimeMillis();
        // A fling of 190 px to the right with an x speed of 1500 and an unchanged y counts as a
        // swipe to the right.
        new TitanWebView.GestureListener(web).onFling(
                android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 100, 0),
                android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 200, 100, 0), 1500, 0);
        idle();
        assertEquals(1, engine.count("TitanWebView.onSwipeRight"));

        // A page's file input opens a chooser; the answer goes back to the page (here: none chosen).
        List<Uri[]> chosen = new java.util.ArrayList<>();
        android.webkit.WebChromeClient chrome = shadowOf(web.m_webView).getWebChromeClient();
        // The chooser's answer is collected through the value callback; a cancelled picker must
        // deliver exactly one null.
        chrome.onShowFileChooser(web.m_webView, chosen::add, new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        // The picker is started for a result on the game activity, so its answer comes back
        // through that activity.
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(game).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));

        // Full-screen video covers the game until back is pressed.
        boolean[] hidden = new boolean[1];
        // Back first leaves the custom view and runs its hide callback, and it does not finish the
        // game activity.
        chrome.onShowCustomView(new View(game), () -> hidden[0] = true);
        assertTrue(TitanWebView.isInCustomView());
        game.onBackPressed();
        assertFalse(TitanWebView.isInCustomView());
        assertTrue(hidden[0]);
        assertFalse(game.isFinishing());
    }

    @Test
    public void externalBrowserOpensACustomTabAndReportsClosed() {
        // No browser here offers the Custom Tabs service: the tab opens without a session.
        shadowOf(game.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        ScExternalWebView browser = new ScExternalWebView();
        browser.setObjPtr(9);
        browser.init();
        idle();
        browser.loadURL("https://example.com/event");
        idle();
        // Without a session no navigation event comes, so no timeout may fail the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, engine.count("ScExternalWebView.onPageFailed"));
        Intent tab = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals("https://example.com/event", tab.getDataString());
        // The tab intent carries the session extra even though no session was made.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(browser.isVisible());

        // The same finish event sent twice is reported only once.
        browser.m_customTabsCallback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        browser.m_customTabsCallback.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null);
        idle();
        assertEquals(1, engine.count("ScExternalWebView.onPageFinished"));

        // Returning from the tab with a cancelled result tells the engine that the browser closed
        // and marks it as no longer visible.
        shadowOf(game).receiveResult(tab, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, engine.count("ScExternalWebView.onClosed"));
        assertFalse(browser.isVisible());
    }
}
