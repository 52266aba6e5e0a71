/*
 * Wraps an Android WebView that a native layer drives through the public methods and the native
 * callbacks. Most public calls post their work to the UI thread and return at once if m_webView is
 * null, which is the case before init and after close. init builds a vertical container with a
 * navigation bar above a frame that holds the WebView, plus a separate full-screen frame for
 * custom video views; show, hide, moveView and close then place, animate or tear that tree down.
 * Page events flow from TitanWebViewClient to the native callbacks. Page script reaches native
 * code through window.bridge, which injectBridge rebuilds on every page start from
 * m_bridgeFunctions and m_bridgeData, and which postMessage answers through per-call promise
 * callbacks.
 */
package com.sellerex.titan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class TitanWebView {
    /**
     * Cached result of WebView.canGoBack, refreshed only in TitanWebViewClient.onPageFinished, so
     * canGoBack() can answer from any thread without posting to the UI thread.
     */
    public boolean sm_canGoBack;

    public FrameLayout m_webViewLayout;
    public LinearLayout m_webViewContainer;
    /**
     * Margin params last applied by show; onRenderProcessGone puts them back on the container
     * after it rebuilds the WebView.
     */
    public ViewGroup.MarginLayoutParams m_lastLayoutParams;
    /**
     * Full-screen frame added to the window after the container, so it draws on top; it stays GONE
     * except while a custom view from onShowCustomView is attached.
     */
    public FrameLayout m_videoFrame;
    public WebView m_webView;
    public View m_navigationBarView;
    public ImageView m_navBackButton;
    public ImageView m_navTrailingButton;
    public int m_backgroundColor;
    /**
     * Soft input mode the window had before the first show; hide and hideAfterAnimation restore it
     * and clear m_softInputModeSaved so the next show saves it again.
     */
    public int m_originalSoftInputMode;
    public boolean m_softInputModeSaved;
    /**
     * URL last passed to loadURL; onRenderProcessGone reloads it in the replacement WebView, and
     * loadHTML leaves it unchanged.
     */
    public String m_lastLoadedUrl;
    /**
     * Captured from the configuration on each init; together with m_forcePortrait it makes show
     * rotate to portrait and swap axes, and makes moveView skip its animation.
     */
    public boolean m_wasLandscape;
    public boolean m_forcePortrait;
    /**
     * Lets createWebView apply a color from setBackgroundColor that was set before the WebView
     * existed or before a renderer crash replaced it.
     */
    public boolean m_hasBackgroundColor = false;
    public boolean m_suppressConstructionFailureReport;
    public boolean m_trackVisibleDisplayFrame;
    /**
     * Reused between layout callbacks so visibleDisplayFrameListener can compare the new frame
     * with the previous one; it starts empty (0 by 0), so the first non-empty frame always counts
     * as a change.
     */
    public final Rect visibleDisplayFrame = new Rect();
    /**
     * Load timeout in milliseconds for loadURL; 0 or less arms no timer.
     */
    public int m_timeoutMs = 0;
    public Runnable m_timeoutRunnable;
    /**
     * Timer posts and removals both go through this main-looper handler, which is what lets
     * cancelTimeout remove a pending timer.
     */
    public final Handler m_mainThreadHandler = new Handler(Looper.getMainLooper());


    public TitanWebChromeClient m_titanWebChromeClient;

    /**
     * Both collections are synchronized because the register and unregister calls change them on
     * the caller's thread while injectBridge iterates them; that iteration must hold each
     * collection's own lock.
     */
    public Set<String> m_bridgeFunctions = Collections.synchronizedSet(new HashSet<>());
    public Map<String, String> m_bridgeData = Collections.synchronizedMap(new HashMap<>());

    public ValueCallback m_filePathCallback;
    public WebChromeClient.CustomViewCallback m_videoCallback;
    /**
     * Static, so at most one custom view is shown across all instances; onShowCustomView refuses a
     * second one while this is set.
     */
    public static View sm_videoView;
    public static TitanWebChromeClient sm_videoViewOwner;

    /**
     * Native handle for this object; close sets it back to 0 on the calling thread before any UI
     * teardown runs.
     */
    public long objPtr = 0;
    public long getObjPtr() { return objPtr; }
    public void setObjPtr(long ptr) { objPtr = ptr; }

    /**
     * Builds the source of a JS function that forwards to bridge.postMessage with the name baked
     * in as a string literal, e.g. "share" gives function(params = '') { return
     * bridge.postMessage("share", params); }, so a call with no argument sends an empty params
     * string.
     */
    public static String toRegisterFunction(String functionName) {
        return "function(params = '') { return bridge.postMessage(\"" + functionName + "\", params); }";
    }

    /**
     * Looks up the view with id stage in the GameApp window and does nothing if it is absent; it
     * touches the view directly, so callers must already be on the UI thread.
     */
    public static void setStageViewVisibility(int visibility) {
        GameApp app = GameApp.getInstance();
        final View stageView = app.getWindow().findViewById(R.id.stage);
        if (stageView != null) {
            stageView.setVisibility(visibility);
        }
    }

    /**
     * Undoes what show does in the forced-portrait case: reapplies the orientation kept in
     * GameApp.requestedOrientation and makes the stage view visible again.
     */
    public static void restoreOrientation() {
        GameApp.getInstance().setRequestedOrientation(GameApp.getInstance().requestedOrientation);
        setStageViewVisibility(View.VISIBLE);
    }

    // Native methods
    public native boolean shouldOverrideUrlLoading(String url);
    public native void onPageStarted(String url);
    public native void onPageFinished(String url);
    public native void onReceivedError(String url, String description);
    public native void onWebViewClosed();
    public native void onNavigationBarTrailingAction();
    public native void onCookiesDeleted();
    public native void onSwipeRight();
    /**
     * Synchronous native handler for bridge calls; its return value becomes the value the page's
     * bridge promise resolves with.
     */
    public native String postMessage(String message, String params);
    public native void hideNative();

    /**
     * The color and flag are stored before posting, so createWebView can still apply the color if
     * the WebView is created or recreated later.
     */
    public void setBackgroundColor(int color) {
        m_hasBackgroundColor = true;
        m_backgroundColor = color;

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null){
                    m_webView.setBackgroundColor(m_backgroundColor);
                }
            }
        });
    }
    /**
     * Changes only opacity; show sets visibility from its own alpha argument but never sets
     * opacity, and createWebView starts the view at 0, so the page stays transparent until this is
     * called.
     */
    public void setAlpha(float alpha) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.setAlpha(alpha);
            }
        });
    }
    /**
     * When true, each touch is also forwarded to the game view and the listener returns false, so
     * the WebView still handles it as well. Either branch replaces the swipe listener set by
     * addSwipeRightRecognizer.
     */
    public void setIgnoreTouches(boolean ignoreTouches) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                if (ignoreTouches) {
                    m_webView.setOnTouchListener((view, event) -> {
                        GameApp.getInstance().getView().dispatchTouchEvent(event);
                        return false;
                    });
                } else {
                    m_webView.setOnTouchListener(null);
                }
            }
        });
    }
    /**
     * Percentage of normal text size, with 100 as the WebView default.
     */
    public void setTextZoom(int textZoom) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.getSettings().setTextZoom(textZoom);
            }
        });
    }
    public void disableTextZoom() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null || m_webViewLayout == null) {
                    return;
                }
                Context context = m_webViewLayout.getContext();
                if (context == null) {
                    return;
                }
                // Divides out the system font scale so page text renders at its normal size. For
                // example, fontScale 1.3 gives (int)76.92 = 76, and 1.3 × 76 is close to 100%;
                // fontScale 0.85 gives 117.
                int textZoom = (int) (100.0f / context.getResources().getConfiguration().fontScale);
                m_webView.getSettings().setTextZoom(textZoom);
            }
        });
    }
    /**
     * Unlike loadURL, this arms no timeout and does not update m_lastLoadedUrl, so a renderer
     * crash reloads the last URL rather than this HTML.
     */
    public void loadHTML(String html_text) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                // Base64, so that '%' and '#' in the page are not read as URL escapes.
                m_webView.loadData(Base64.encodeToString(html_text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                        "text/html; charset=utf-8", "base64");
            }
        });
    }
    public void loadURL(String url) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs before the null check, so a pending timer from an earlier load is always
                // dropped, even when no WebView is left to load into.
                cancelTimeout();

                if (m_webView == null)
                    return;

                if (m_timeoutMs > 0) {
                    // Captures the current WebView so the timer stops the view it was armed for,
                    // even if m_webView has been replaced by then.
                    final WebView webView = m_webView;
                    m_timeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main looper if neither onPageFinished nor onError
                            // cancelled it first; it stops the load and reports a timeout to
                            // native code as an ordinary load error.
                            webView.stopLoading();
                            app.runOnView(new Runnable() {
                                @Override
                                public void run() {
                                    TitanWebView.this.onReceivedError(url, "Connection timed out");
                                }
                            });
                        }
                    };
                    m_mainThreadHandler.postDelayed(m_timeoutRunnable, m_timeoutMs);
                }

                m_webView.loadUrl(url);
                m_lastLoadedUrl = url;
            }
        });
    }
    /**
     * Only read when loadURL runs, so a change affects the next load and leaves any timer already
     * armed alone.
     */
    public void setTimeoutMs(int timeoutMs) {
        m_timeoutMs = timeoutMs;
    }
    /**
     * Removes the pending timer and forgets it; every caller here runs on the UI thread, which is
     * also the thread the timer runs on.
     */
    public final void cancelTimeout() {
        if (m_timeoutRunnable != null) {
            m_mainThreadHandler.removeCallbacks(m_timeoutRunnable);
            m_timeoutRunnable = null;
        }
    }
    /**
     * The cookie runnable is posted before loadURL posts its own, so cookies are stored before the
     * load starts. With an empty array the runnable returns early and the URL still loads, just
     * without cookies.
     */
    public void loadURL(String url, String[] cookies) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null || cookies.length <= 0)
                    return;

                final CookieManager cookieManager = CookieManager.getInstance();
                // Cookies are accepted globally and third-party cookies are enabled for this
                // WebView before each cookie is stored against the URL.
                cookieManager.setAcceptCookie(true);
                cookieManager.setAcceptThirdPartyCookies(m_webView, true);

                for(String cookie : cookies) {
                    cookieManager.setCookie(url, cookie);
                }

                // Writes the cookies to persistent storage so they outlive the process.
                cookieManager.flush();
            }
        });

        loadURL(url);
    }
    /**
     * Because objPtr is cleared before the UI work runs, native code is detached at once even
     * though the view teardown is still queued.
     */
    public void close() {
        objPtr = 0;
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                // Called while m_webView is still set, so its keyboard dismissal and soft-input
                // restore take effect before the view is destroyed.
                hide();
                m_webView.removeJavascriptInterface("messageHandler");
                m_webView.clearCache(true);
                // Navigating to a blank page before freeMemory and destroy unloads the current
                // page content first.
                m_webView.loadUrl("about:blank");
                m_webView.freeMemory();
                m_webViewContainer.setVisibility(View.GONE);
                cancelTimeout();
                ((ViewGroup) m_webViewContainer.getParent()).removeView(m_webViewContainer);
                ((ViewGroup) m_videoFrame.getParent()).removeView(m_videoFrame);
                m_webView.destroy();
                // Nulling the field is what every other posted runnable checks, so later calls
                // become no-ops until init builds a new WebView.
                m_webView = null;
            }
        });
    }
    /**
     * Coordinates arrive in the game view's scaled space and are divided by its scale to get
     * layout pixels, e.g. x 200 at scaleX 2.0 gives leftMargin 100. Alpha only decides visibility
     * here: above 0 is VISIBLE, otherwise INVISIBLE.
     */
    public void show(final int x, final int y, final int width, final int height, float alpha) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                // A second show keeps the mode saved by the first, not the pan mode it set.
                if (!m_softInputModeSaved) {
                    m_originalSoftInputMode = getSoftInputMode(app);
                    m_softInputModeSaved = true;
                }
                // Clears the adjust bits and sets pan, so the keyboard pans the window instead of
                // resizing it; with tracking on, visibleDisplayFrameListener resizes the WebView
                // itself.
                if (m_trackVisibleDisplayFrame) {
                    setSoftInputMode(app,
                            (m_originalSoftInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                boolean isVisible = alpha > 0;
                m_webView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
                m_webViewContainer.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

                // The container's params come from addContentView in init; if they are not margin
                // params, visibility is applied but position and size are not.
                if (!(m_webViewContainer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                    return;
                }
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)m_webViewContainer.getLayoutParams();
                float scaleX = app.getView().getScaleX();
                float scaleY = app.getView().getScaleY();

                // From landscape with forced portrait, the activity rotates, the stage is hidden
                // and the rect is transposed. For example, x 100, y 50, width 800, height 400 at
                // scale 1 gives width 400, height 800, leftMargin 50, topMargin 100.
                if(m_forcePortrait && m_wasLandscape) {
                    app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    setStageViewVisibility(View.INVISIBLE);
                    setSystemUiVisibility(m_webView);
                    params.width = (int)(height / scaleY);
                    params.height = (int)(width / scaleX);
                    params.leftMargin = (int)(y / scaleY);
                    params.topMargin = (int)(x / scaleX);
                } else {
                    params.width = (int)(width / scaleX);
                    params.height = (int)(height / scaleY);
                    params.leftMargin = (int)(x / scaleX);
                    params.topMargin = (int)(y / scaleY);
                }

                // Saved so onRenderProcessGone can restore the container's placement after a
                // renderer crash.
                m_lastLayoutParams = params;
                m_webViewContainer.setLayoutParams(params);
            }
        });
    }

    /**
     * GONE takes the container out of layout, and zero alpha means a later show also needs
     * setAlpha to make the page visible. The soft input mode is restored from
     * m_originalSoftInputMode; if show never ran, that field still holds its default 0.
     */
    public void hide() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }

                m_webView.setAlpha(0);
                m_webView.setVisibility(View.INVISIBLE);
                m_webViewContainer.setVisibility(View.GONE);

                hideKeyboard();
                setSoftInputMode(app, m_originalSoftInputMode);
                m_softInputModeSaved = false;
            }
        });
    }
    /**
     * Reads the WebView's visibility directly on the calling thread, without posting; alpha and
     * the container's visibility are not considered.
     */
    public boolean isVisible() {
        if(m_webView == null)
            return false;

        return m_webView.getVisibility() == View.VISIBLE;
    }
    /**
     * Recording the name makes injectBridge add it again on every page start, while the script
     * patches the page already loaded. window.bridge || {} keeps existing members, and the name is
     * inserted into the script as-is, so it must be a valid JS identifier.
     */
    public void registerBridgeFunction(String functionName) {
        m_bridgeFunctions.add(functionName);

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                m_webView.evaluateJavascript("window.bridge = window.bridge || {};" + "window.bridge." + functionName + " = " + toRegisterFunction(functionName) + ";", null);
            }
        });
    }
    /**
     * Dropping the name stops it from being injected on later pages; the delete removes it from
     * the current page only.
     */
    public void unregisterBridgeFunction(String functionName) {
        m_bridgeFunctions.remove(functionName);

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                m_webView.evaluateJavascript("delete window.bridge." + functionName + ";", null);
            }
        });
    }
    /**
     * The value is inserted into the script as a raw JS expression, not quoted: 42 becomes a
     * number, while a string must arrive already quoted, e.g. "\"abc\"" gives the string abc.
     * injectBridge re-adds the pair on every page start.
     */
    public void registerBridgeData(String key, String value) {
        m_bridgeData.put(key, value);

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                m_webView.evaluateJavascript("window.bridge = window.bridge || {};" + "window.bridge." + key + " = " + value + ";", null);
            }
        });
    }
    /**
     * Removal stops future injection; the delete removes the key from the page already loaded.
     */
    public void unregisterBridgeData(String key) {
        m_bridgeData.remove(key);

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                m_webView.evaluateJavascript("delete window.bridge." + key + ";", null);
            }
        });
    }
    public void reload() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.reload();
            }
        });
    }
    /**
     * Runs arbitrary script in the current page and discards the result.
     */
    public void eval(String code) {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.evaluateJavascript(code, null);
            }
        });
    }

    /**
     * Clears cookies for every site through the process-wide CookieManager, not only this view's.
     * Native code is notified via runOnView right after the removal call, which is given no
     * completion callback here.
     */
    public void deleteCookies() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                GameApp.getInstance().runOnView(new Runnable() {
                    @Override
                    public void run() {
                        onCookiesDeleted();
                    }
                });
            }
        });
    }

    /**
     * The cached sm_canGoBack is not changed here; it updates when the resulting page finishes
     * loading.
     */
    public void goBack() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.goBack();
            }
        });
    }

    /**
     * Returns the cached value, which can lag behind the WebView's history until the next
     * onPageFinished.
     */
    public boolean canGoBack() {
        return sm_canGoBack;
    }

    /**
     * Read by the next show, which switches the soft input mode to pan, and by each global layout
     * pass in visibleDisplayFrameListener.
     */
    public void setTrackVisibleDisplayFrameEnabled(boolean enabled) {
        m_trackVisibleDisplayFrame = enabled;
    }

    /**
     * The flag is stored before posting, so a navigation bar that init creates later also picks it
     * up.
     */
    public void setShowNavigationBar(boolean showNavigationBar) {
        m_showNavigationBar = showNavigationBar;

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNavigationBarVisibility();
            }
        });
    }

    /**
     * Drawable id from setNavigationBarTrailingButton; 0 means no trailing button and keeps it
     * hidden.
     */
    public int m_trailingDrawableResId;

    /**
     * getIdentifier returns 0 for a name with no matching drawable, which clears the image and
     * hides the button. The id is resolved on the calling thread and only applied on the UI
     * thread.
     */
    public void setNavigationBarTrailingButton(String drawableName) {
        GameApp app = GameApp.getInstance();
        m_trailingDrawableResId = app.getResources().getIdentifier(drawableName, "drawable", app.getPackageName());

        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_navTrailingButton == null) {
                    return;
                }
                if (m_trailingDrawableResId == 0) {
                    m_navTrailingButton.setImageDrawable(null);
                    m_navTrailingButton.setVisibility(View.GONE);
                } else {
                    m_navTrailingButton.setImageResource(m_trailingDrawableResId);
                    m_navTrailingButton.setVisibility(m_showNavigationBar ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public boolean m_showNavigationBar;

    /**
     * The flags are stored at once, but the view tree is built only while m_webView is null: a
     * repeated init does nothing, and init after close builds a fresh tree.
     */
    public void init(boolean enable_inspection, boolean forcePortrait, boolean suppressConstructionFailureReport) {
        GameApp app = GameApp.getInstance();
        m_forcePortrait = forcePortrait;
        m_suppressConstructionFailureReport = suppressConstructionFailureReport;

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    int orientation = app.getResources().getConfiguration().orientation;
                    m_wasLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

                    // The WebView's frame must exist before createNavigationBarView, which passes
                    // it to the inflater as the parent used for layout params.
                    m_webViewLayout = new FrameLayout(app);
                    ViewGroup.MarginLayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    m_webViewLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                    createNavigationBarView();

                    ViewGroup.MarginLayoutParams navParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_webViewContainer = new LinearLayout(app);
                    m_webViewContainer.setOrientation(LinearLayout.VERTICAL);
                    m_webViewContainer.addView(m_navigationBarView, navParams);
                    m_webViewContainer.addView(m_webViewLayout, webViewLayoutParams);

                    // Requests an insets pass so the listener installed by
                    // applyNavigationBarWindowInsets pads the bar for the status bar and display
                    // cutout.
                    ViewCompat.requestApplyInsets(m_navigationBarView);

                    ViewGroup.MarginLayoutParams containerParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    app.getWindow().addContentView(m_webViewContainer, containerParams);

                    // The chrome client must exist before createWebView, which attaches it to the
                    // new view.
                    m_titanWebChromeClient = new TitanWebChromeClient(TitanWebView.this);

                    createWebView();

                    // If WebView construction failed, the container and navigation bar stay in the
                    // window, but no layout listener, video frame or debugging setting is added.
                    if (m_webView == null)
                        return;

                    // Every layout pass of the WebView's tree re-checks the visible display frame,
                    // which is how keyboard open and close get noticed.
                    m_webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            visibleDisplayFrameListener();
                        }
                    });

                    // Added after the container, so a custom video view covers the web content.
                    m_videoFrame = new FrameLayout(app);
                    ViewGroup.MarginLayoutParams videoFrameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    m_videoFrame.setVisibility(View.GONE);
                    videoFrameParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                    app.getWindow().addContentView(m_videoFrame, videoFrameParams);

                    // A process-wide static setting that affects every WebView in the app; nothing
                    // here turns it off again.
                    if (enable_inspection) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Page script calls this on the WebView's JavaScript binder thread, not the UI thread; the
     * native call runs synchronously there and its result is sent back to the page on the UI
     * thread.
     */
    @android.webkit.JavascriptInterface
    public void postMessage(String messageKey, String messageBody, final String callbackId) {
        final String data = postMessage(messageKey, messageBody);

        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                // JSONObject.quote turns the id and the result into JS string literals. A null
                // result becomes the string "null" via String.valueOf, and the page's callback
                // entry is deleted after it resolves.
                String id = JSONObject.quote(callbackId);
                String callback = "window.__bridgeCallbacks[" + id + "](" + JSONObject.quote(String.valueOf(data)) + ");" +
                                "delete window.__bridgeCallbacks[" + id + "];";
                m_webView.evaluateJavascript(callback, null);
            }
        });
    }

    /**
     * A fling counts as a right swipe when it moves more than 120 px to the right and its
     * horizontal speed is above 200 px/s, e.g. a 150 px rightward fling at 300 px/s. Leftward
     * flings are ignored because distanceX must be positive.
     */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        public final TitanWebView m_titanWebView;

        public GestureListener(TitanWebView _titanWebView) {
            m_titanWebView = _titanWebView;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();

            if (distanceX > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                GameApp app = GameApp.getInstance();
                app.runOnView(new Runnable() {
                    @Override
                    public void run() {
                        m_titanWebView.onSwipeRight();
                    }
                });
            }
            // Returning false leaves the fling unconsumed, so the WebView still handles it as
            // usual.
            return false;
        }
    }

    /**
     * Replaces any touch listener set by setIgnoreTouches, so the two modes cannot be active
     * together.
     */
    public void addSwipeRightRecognizer() {
        GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null) {
                    return;
                }
                final GestureDetector gestureDetector = new GestureDetector(app, new GestureListener(TitanWebView.this));
                m_webView.setOnTouchListener((view, event) -> gestureDetector.onTouchEvent(event));
            }
        });
    }

    /**
     * Must run on the UI thread. The bar is inflated with m_webViewLayout only as the source of
     * layout params (attach false); init adds it to the container itself.
     */
    public final void createNavigationBarView() {
        final GameApp app = GameApp.getInstance();
        LayoutInflater inflater = LayoutInflater.from(app);
        m_navigationBarView = inflater.inflate(R.layout.titan_webview_nav_bar, m_webViewLayout, false);
        m_navigationBarView.setBackgroundColor(0xFFFFFFFF);

        ImageView closeButton = m_navigationBarView.findViewById(R.id.titan_webview_nav_close);
        // Close notifies native code twice, hideNative first and onWebViewClosed second; it does
        // not hide or destroy the WebView here.
        closeButton.setOnClickListener(v -> {
            hideNative();
            onWebViewClosed();
        });

        m_navBackButton = m_navigationBarView.findViewById(R.id.titan_webview_nav_back);
        // Checks the WebView's live history instead of the cached sm_canGoBack.
        m_navBackButton.setOnClickListener(v -> {
            if (m_webView != null && m_webView.canGoBack()) {
                m_webView.goBack();
            }
        });

        m_navTrailingButton = m_navigationBarView.findViewById(R.id.titan_webview_nav_trailing);
        m_navTrailingButton.setOnClickListener(v -> onNavigationBarTrailingAction());

        applyNavigationBarWindowInsets();
        updateNavigationBarVisibility();
    }

    /**
     * Captures the bar's padding once, so every inset pass adds to the base instead of stacking
     * up: a base top of 8 with a 24 px status bar stays at 32 however often insets are dispatched.
     * Bottom padding is never changed.
     */
    public final void applyNavigationBarWindowInsets() {
        if (m_navigationBarView == null) {
            return;
        }
        final int left = m_navigationBarView.getPaddingLeft();
        final int top = m_navigationBarView.getPaddingTop();
        final int right = m_navigationBarView.getPaddingRight();
        final int bottom = m_navigationBarView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(m_navigationBarView, (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom);
            return insets;
        });
    }

    /**
     * The back button shows only when the bar is shown and history exists; the trailing button
     * shows only when the bar is shown and a drawable id is set.
     */
    public final void updateNavigationBarVisibility() {
        if (m_navigationBarView != null) {
            m_navigationBarView.setVisibility(m_showNavigationBar ? View.VISIBLE : View.GONE);
            if (m_navBackButton != null) {
                m_navBackButton.setVisibility(m_showNavigationBar && sm_canGoBack ? View.VISIBLE : View.GONE);
            }
            if (m_navTrailingButton != null) {
                boolean hasButton = m_trailingDrawableResId != 0;
                m_navTrailingButton.setVisibility(m_showNavigationBar && hasButton ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Construction exceptions, such as a missing WebView provider, are logged and reported through
     * SentryTitan unless init suppressed that; m_webView then stays as it was, which is null in
     * both init and renderer recovery. Only the block after the try adds the view to
     * m_webViewLayout and applies the stored background color.
     */
    public final void createWebView() {
        try {
            WebView webView = new WebView(GameApp.getInstance());
            webView.setVisibility(View.INVISIBLE);
            webView.setBackgroundColor(0);
            webView.setAlpha(0.0f);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new TitanWebViewClient(this));
            webView.setWebChromeClient(m_titanWebChromeClient);
            webView.addJavascriptInterface(TitanWebView.this, "messageHandler");
            m_webView = webView;
        } catch (Exception e) {
            Log.e("TitanWebView", "Webview creation failed with exception " + e.getMessage());
            if (!m_suppressConstructionFailureReport) {
                SentryTitan.addException(e);
            }
        }
        if (m_webView != null) {
            m_webView.setVisibility(View.INVISIBLE);
            m_webView.setBackgroundColor(0);

            if (m_hasBackgroundColor) {
                m_webView.setBackgroundColor(m_backgroundColor);
            }

            m_webView.setAlpha(0.0f);
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.getSettings().setDomStorageEnabled(true);
            m_webView.setWebViewClient(new TitanWebViewClient(this));
            m_webView.setWebChromeClient(m_titanWebChromeClient);
            m_webView.addJavascriptInterface(TitanWebView.this, "messageHandler");
            m_webViewLayout.addView(m_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reads the window's current soft input mode so show can save it before switching to pan.
     */
    public final int getSoftInputMode(Activity activity) {
        return activity.getWindow().getAttributes().softInputMode;
    }

    public final void setSoftInputMode(Activity activity, int softInputMode) {
        activity.getWindow().setSoftInputMode(softInputMode);
    }

    // Resizes the web view to the visible display frame whenever that frame changes size.
    public final void visibleDisplayFrameListener() {
        if(m_webView == null || !m_trackVisibleDisplayFrame)
            return;

        // The rect is overwritten in place, so the previous size has to be read first. For
        // example, when the keyboard opens and the height drops from 2000 to 1200, the WebView's
        // params become 1200 high; only size changes, never position.
        int previousHeight = visibleDisplayFrame.height();
        int previousWidth = visibleDisplayFrame.width();
        m_webViewLayout.getWindowVisibleDisplayFrame(visibleDisplayFrame);
        int currentHeight = visibleDisplayFrame.height();
        int currentWidth = visibleDisplayFrame.width();
        if (previousHeight != currentHeight || previousWidth != currentWidth) {
            ViewGroup.LayoutParams layoutParms = m_webView.getLayoutParams();
            layoutParms.height = currentHeight;
            layoutParms.width = currentWidth;
            m_webView.requestLayout();
        }
    }

    /**
     * Decodes percent escapes and turns '+' into a space, e.g. "a%20b+c" gives "a b c". The empty
     * string is returned only when the UTF-8 charset is unsupported.
     */
    public String decodeURL(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch(UnsupportedEncodingException e) {
        }

        return "";
    }

    /**
     * Static, so it closes the custom view of whichever instance currently shows one, via that
     * client's onHideCustomView.
     */
    public static void hideCustomView() {
        if(sm_videoViewOwner == null)
            return;

        sm_videoViewOwner.onHideCustomView();
    }

    public static boolean isInCustomView() {
        return sm_videoView != null;
    }

    /**
     * Clearing focus keeps the page from pulling the keyboard back up. GameApp then reapplies its
     * system UI now and again through its delayed variant with 2000.
     */
    public final void hideKeyboard() {
        if (m_webView == null)
            return;

        GameApp app = GameApp.getInstance();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(m_webView.getWindowToken(), 0);
        }
        m_webView.clearFocus();
        app.setSystemUiVisibility();
        app.setSystemUiVisibilityDelayed(2000);
    }

    /**
     * Immersive sticky flags hide the status and navigation bars; show applies them when it
     * rotates to forced portrait.
     */
    public final void setSystemUiVisibility(WebView webView) {
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Finishes a close after moveView: both views go GONE, the soft input mode saved by show is
     * restored, and native code gets hideNative. Orientation is left unchanged.
     */
    public final void hideAfterAnimation(Activity activity, WebView webView) {
        webView.setVisibility(View.GONE);
        m_webViewContainer.setVisibility(View.GONE);
        setSoftInputMode(activity, m_originalSoftInputMode);
        m_softInputModeSaved = false;
        GameApp.getInstance().runOnView(new Runnable() {
            @Override
            public void run() {
                hideNative();
            }
        });
    }

    /**
     * Coordinates are unscaled as in show, and duration is in seconds: 0.25 becomes 250 ms. In
     * forced portrait after landscape there is no animation, and a closing move hides at once.
     */
    public void moveView(final float startX, final float startY, final float endX, final float endY, float p1, float p2, final float duration, final boolean willClose) {
        final GameApp app = GameApp.getInstance();
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_webView == null)
                    return;

                if (m_forcePortrait && m_wasLandscape) {
                    if(willClose) {
                        hideAfterAnimation(app, m_webView);
                    }

                    return;
                } else {
                    float scaleX = app.getView().getScaleX();
                    float scaleY = app.getView().getScaleY();
                    Animation translationX = new TranslateAnimation((int) (startX / scaleX),
                                                                (int) (endX / scaleX),
                                                                (int) (startY / scaleY),
                                                                (int) (endY / scaleY));
                    translationX.setDuration((int)(duration * 1000));
                    // Fill-after keeps the view drawn at the end position. TranslateAnimation
                    // moves only the drawing, not the layout bounds.
                    translationX.setFillAfter(true);
                    translationX.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Re-reads m_webView at the end of the animation because close may
                            // have destroyed and nulled it meanwhile.
                            if (willClose) {
                                GameApp app = GameApp.getInstance();
                                WebView webView = m_webView;
                                if (webView != null) {
                                    hideAfterAnimation(app, webView);
                                }
                            }
                        }
                    });
                    m_webView.startAnimation(translationX);
                }
            }
        });
    }

    /**
     * Only makes the view visible; no slide animation runs here.
     */
    public void slideUp(View slideView) {
        slideView.setVisibility(View.VISIBLE);
    }

    /**
     * Answers the file chooser opened by onShowFileChooser, which uses the same request code.
     * Cancel sends null and OK sends the URIs parsed from the result. The listener removes itself
     * after its request code comes back, so each chooser gets one listener.
     */
    public class ActivityResultListener implements GameApp.OnActivityResultListener {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 41019) {
                if(m_filePathCallback != null) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        m_filePathCallback.onReceiveValue(null);
                    } else if (resultCode == Activity.RESULT_OK) {
                        m_filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    }
                    m_filePathCallback = null;
                }

                GameApp app = GameApp.getInstance();
                app.removeActivityResultListener(this);
            }
        }
    }

    /**
     * Inner class, so it reads and writes the outer instance's file-chooser and video fields
     * directly.
     */
    public class TitanWebChromeClient extends WebChromeClient {
        public TitanWebView m_titanWebView;

        public TitanWebChromeClient(TitanWebView _titanWebView) {
            m_titanWebView = _titanWebView;
        }

        /**
         * A callback still pending is answered with null before it is replaced, because each one
         * must be answered. If no activity can handle the intent, returning false tells the
         * WebView the chooser was not shown, and the result listener is registered only after the
         * start succeeds.
         */
        public boolean onShowFileChooser (WebView w,  ValueCallback<Uri[]>  filePathCallback,  WebChromeClient.FileChooserParams fileChooserParams) {
            if(m_filePathCallback != null) {
                m_filePathCallback.onReceiveValue(null);
            }

            m_filePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();

            try {
                GameApp.getInstance().startActivityForResult(intent, 41019);
            } catch (ActivityNotFoundException e) {
                m_filePathCallback = null;

                return false;
            }

            GameApp app = GameApp.getInstance();
            app.addActivityResultListener(new ActivityResultListener());
            return true;
        }

        /**
         * A second request while a custom view is showing, from any instance, is refused by ending
         * it at once through its own callback.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if(sm_videoView != null) {
                callback.onCustomViewHidden();
                return;
            }

            sm_videoView = view;
            sm_videoViewOwner = this;
            m_videoFrame.setVisibility(View.VISIBLE);
            m_videoFrame.addView(sm_videoView);
            m_videoCallback = callback;
        }

        /**
         * Detaches the view and answers the callback saved by onShowCustomView, then clears both
         * static fields so another custom view may be shown.
         */
        public void onHideCustomView() {
            super.onHideCustomView();

            if (sm_videoView == null)
                return;

            m_videoFrame.setVisibility(View.GONE);
            sm_videoView.setVisibility(View.GONE);
            m_videoFrame.removeView(sm_videoView);
            m_videoCallback.onCustomViewHidden();
            sm_videoView = null;
            sm_videoViewOwner = null;
        }
    }

    /**
     * Reports page events to native code and keeps window.bridge present across navigations.
     */
    public class TitanWebViewClient extends WebViewClient {
        public TitanWebView m_titanWebView;

        public TitanWebViewClient(TitanWebView _titanWebView) {
            m_titanWebView = _titanWebView;
        }

        /**
         * Cancels the load timeout, checks the bridge, refreshes the cached canGoBack and back
         * button, and only then notifies native code.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            cancelTimeout();
            verifyBridge(view);
            GameApp app = GameApp.getInstance();
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_webView == null)
                        return;
                    sm_canGoBack = m_webView.canGoBack();
                    if (m_navBackButton != null) {
                        m_navBackButton.setVisibility(m_showNavigationBar && sm_canGoBack ? View.VISIBLE : View.GONE);
                    }
                }
            });
            app.runOnView(new Runnable() {
                @Override
                public void run() {
                    m_titanWebView.onPageFinished(url);
                }
            });
        }

        /**
         * Injecting at page start lets window.bridge exist before most page scripts run;
         * verifyBridge checks it again at finish.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            injectBridge(view);

            GameApp app = GameApp.getInstance();
            app.runOnView(new Runnable() {
                @Override
                public void run() {
                    m_titanWebView.onPageStarted(url);
                }
            });
        }

        /**
         * Builds object-literal members, functions first and then data, e.g. functions {share} and
         * data {level: 3} give "share: function(...){...},level: 3,". Set and map order is
         * unspecified, and each lock is held only while reading.
         */
        public final void injectBridge(WebView view) {
            StringBuilder builder = new StringBuilder();

            synchronized (m_bridgeFunctions) {
                Iterator<String> iterator = m_bridgeFunctions.iterator();
                while (iterator.hasNext()) {
                    String element = iterator.next();
                    builder.append(element).append(": ").append(toRegisterFunction(element)).append(",");
                }
            }

            synchronized (m_bridgeData) {
                for (Map.Entry<String, String> entry : m_bridgeData.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    builder.append(key).append(": ").append(value).append(",");
                }
            }

            String methods = builder.toString();

            GameApp app = GameApp.getInstance();
            app.runOnUiThread(() -> {
                // Assigning a new object replaces window.bridge entirely, including members an
                // earlier page set. A callback id joins a random number to a rising counter so
                // concurrent calls get distinct keys, and a page that stored
                // window.__bridgeResolve before injection receives the bridge through it once.
                String js = "window.__bridgePostIndex = window.__bridgePostIndex || 1;" +
                            "window.bridge = {" + methods +
                    "postMessage: function(name, body) {" +
                        "return new Promise((resolve, reject) => {" +
                            "const callbackId = Math.random().toString() + '_' + (++window.__bridgePostIndex).toString();" +
                            "window.__bridgeCallbacks = window.__bridgeCallbacks || {};" +
                            "window.__bridgeCallbacks[callbackId] = resolve;" +
                            "window.messageHandler.postMessage(name, body, callbackId);" +
                        "});" +
                    "}" +
                "};" +
                "if (window.__bridgeResolve) {" +
                    "window.__bridgeResolve(window.bridge);" +
                    "delete window.__bridgeResolve;" +
                "}" +
                "console.log(\"TitanWebView window.bridge ready!\");";
                view.evaluateJavascript(js, null);
            });
        }

        /**
         * A JS boolean comes back as the string "true"; anything else, including a script error,
         * triggers a fresh injectBridge.
         */
        public final void verifyBridge(WebView view) {
            GameApp app = GameApp.getInstance();
            app.runOnUiThread(() -> {
                view.evaluateJavascript(
                        "typeof window.bridge !== 'undefined' && typeof window.bridge.postMessage === 'function'",
                        result -> {
                            if (!"true".equals(result)) {
                                Log.w("TitanWebView", "Bridge not available after navigation, re-injecting");
                                injectBridge(view);
                            }
                        });
            });
        }

        /**
         * Native code decides, and true cancels the navigation in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);

            GameApp app = GameApp.getInstance();
            return m_titanWebView.shouldOverrideUrlLoading(url);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            onError(view, error.getErrorCode(), error.getDescription(), request.getUrl().toString());
        }

        /**
         * An HTTP error passes its status code and reason phrase into the same onError path as a
         * network error.
         */
        @Override
        @TargetApi(23)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            onError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
        }

        public final void onError(WebView view, int code, CharSequence description, String failedUrl) {
            cancelTimeout();
            final String webViewUrl = view.getUrl();
            Objects.toString(description);
            if (webViewUrl != null && !webViewUrl.equals("about:blank") && !webViewUrl.equals(failedUrl)) {
                return;
            }
            final TitanWebView titanWebView = m_titanWebView;
            final String errorMessage = (description != null ? description.toString() : "");
            GameApp app = GameApp.getInstance();
            app.runOnView(new Runnable() {
                @Override
                public void run() {
                    titanWebView.onReceivedError(failedUrl, errorMessage);
                }
            });
        }

        /**
         * Returning true tells the WebView the crash was handled, so the app is not killed. The
         * dead view's visibility and alpha are captured first, and the replacement gets them back
         * with the last layout params and last URL; the bridge returns when that page starts, and
         * no load timeout is armed.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            cancelTimeout();
            final int visibility = view.getVisibility();
            final float alpha = view.getAlpha();
            Activity app = GameApp.getInstance();
            if (app != null) {
                app.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_webViewLayout.removeView(m_webView);
                        m_webView.destroy();
                        m_webView = null;
                        createWebView();
                        if (m_webView == null) {
                            return;
                        }
                        if (m_lastLayoutParams != null) {
                            m_webViewContainer.setLayoutParams(m_lastLayoutParams);
                        }
                        if (m_lastLoadedUrl != null) {
                            m_webView.loadUrl(m_lastLoadedUrl);
                        }
                        m_webView.setVisibility(visibility);
                        m_webView.setAlpha(alpha);
                    }
                });
            }
            return true;
        }
    }
}
