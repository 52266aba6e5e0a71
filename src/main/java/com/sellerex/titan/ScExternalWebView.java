/*
 * Opens URLs in a Custom Tab for native code and reports finished, failed and closed events back
 * through the native methods. init binds the Custom Tabs service on the UI thread; once it
 * connects, a session-bound intent carrying CustomTabsCallbackImpl replaces the plain one, and
 * loadURL launches it under request code 41036. Navigation events, the timeout runnable and
 * ActivityResultListener each cancel the shared timeout before they report. Without init, loadURL
 * finds no intent and falls back to a plain ACTION_VIEW browser launch, with no callbacks.
 */
package com.sellerex.titan;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class ScExternalWebView {
    /**
     * Opaque value stored by setObjPtr and returned by getObjPtr; close resets it to 0, and
     * nothing in this class dereferences it.
     */
    public long objPtr = 0;
    public boolean m_isVisible = false;
    /**
     * Delay in milliseconds before a session-backed load is reported as failed; the default 60000
     * is one minute, and any value of 0 or less disables the timeout in startTimeout.
     */
    public long m_timeoutMs = 60000; 
    public CustomTabsClient m_customTabsClient;
    public CustomTabsSession m_customTabsSession;
    public CustomTabsServiceConnection m_serviceConnection;
    public CustomTabsCallbackImpl m_customTabsCallback;
    public CustomTabsIntent m_customTabsIntent;
    /**
     * Handler on the main looper; m_timeoutRunnable is the only pending timeout, because
     * startTimeout cancels any earlier one before posting.
     */
    public Handler m_timeoutHandler;
    public Runnable m_timeoutRunnable;

    public ScExternalWebView() {
        m_timeoutHandler = new Handler(Looper.getMainLooper());
    }

    public long getObjPtr() {
        return objPtr;
    }

    public void setObjPtr(long ptr) {
        objPtr = ptr;
    }

    /**
     * Builds the callback and the service connection on the UI thread and binds the service;
     * loadURL needs the session this produces to arm a timeout.
     */
    public void init() {
        final GameApp app = GameApp.getInstance();
        app.runOnUiThread(() -> {
            m_customTabsCallback = new CustomTabsCallbackImpl();
            
            m_serviceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    m_customTabsClient = client;
                    // warmup and newSession run only after the service is bound; a null session
                    // leaves the earlier session-less intent in place, so loads get no navigation
                    // events.
                    m_customTabsClient.warmup(0);
                    m_customTabsSession = m_customTabsClient.newSession(m_customTabsCallback);
                    if (m_customTabsSession != null) {
                        m_customTabsIntent = new CustomTabsIntent.Builder(m_customTabsSession)
                                .setShowTitle(true)
                                .build();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // The intent is kept after a disconnect, so later loads still open a tab, but
                    // with no session loadURL cancels the timeout instead of arming it.
                    m_customTabsClient = null;
                    m_customTabsSession = null;
                }
            };
            
            // A failed bind is only logged; the session-less intent built below still lets loadURL
            // open tabs, just without callbacks or a timeout.
            if (!CustomTabsClient.bindCustomTabsService(app.getApplicationContext(), "com.android.chrome", m_serviceConnection)) {
                Log.w("ScExternalWebView", "Could not bind to Custom Tabs service, callbacks may not work");
            }
            // Built at once so a tab can open before the connection callback arrives;
            // onCustomTabsServiceConnected later overwrites it with a session-bound intent.
            m_customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
        });
    }

    public void loadURL(String url) {
        GameApp app = GameApp.getInstance();
        // The URL is recorded and the timeout is armed before the launch, but only with a session:
        // a session-less tab sends no navigation event that could stop it. Every path that opens
        // no Custom Tab cancels the timeout, for the same reason.
        app.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(url);
                if (m_customTabsCallback != null) {
                    m_customTabsCallback.setUrl(url);
                }
                
                if (m_customTabsSession != null) {
                    startTimeout(url);
                } else {
                    cancelTimeout();
                }
                
                if (m_customTabsIntent != null) {
                    try {
                        m_customTabsIntent.intent.setData(uri);
                        // Request code 41036 links this launch to finishActivity in close and in
                        // the timeout, and to the requestCode check in ActivityResultListener.
                        GameApp.getInstance().startActivityForResult(m_customTabsIntent.intent, 41036);
                        // A new listener is registered for each launch; each one removes itself
                        // when a 41036 result arrives.
                        GameApp.getInstance().addActivityResultListener(new ActivityResultListener());
                        
                        m_isVisible = true;
                    } catch (ActivityNotFoundException e) {
                        cancelTimeout();
                        Log.w("ScExternalWebView", "Custom Tabs not available, falling back to browser");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        GameApp.getInstance().startActivity(browserIntent);
                        m_isVisible = false;
                    }
                } else {
                    cancelTimeout();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                    GameApp.getInstance().startActivity(browserIntent);
                    m_isVisible = false;
                }
            } catch (Exception e) {
                cancelTimeout();
                Log.e("ScExternalWebView", "Failed to open URL: " + url, e);
                m_isVisible = false;
            }
        });
    }

    /**
     * Clears objPtr and the visible flag on the calling thread, then ends the tab and unbinds the
     * service.
     */
    public void close() {
        // The timeout is cancelled first, so onPageFailed cannot fire after close. It is cancelled
        // on the UI thread, after a loadURL posted before close has armed it.
        GameApp.getInstance().runOnUiThread(this::cancelTimeout);
        
        objPtr = 0;
        m_isVisible = false;
        
        try {
            // Exceptions here and from unbindService are only logged, so close still clears the
            // connection.
            GameApp.getInstance().finishActivity(41036);
        } catch (Exception e) {
            Log.w("ScExternalWebView", "Failed to finish Custom Tabs activity: " + e.getMessage());
        }
        
        if (m_serviceConnection != null) {
            try {
                Context context = GameApp.getInstance().getApplicationContext();
                context.unbindService(m_serviceConnection);
            } catch (Exception e) {
                Log.w("ScExternalWebView", "Failed to unbind Custom Tabs service: " + e.getMessage());
            }
            // Nulled so a second close does not unbind the same connection again.
            m_serviceConnection = null;
        }
    }

    public boolean isVisible() {
        return m_isVisible;
    }

    /**
     * Read when startTimeout arms a load, so a change applies to the next loadURL and not to a
     * timeout already posted.
     */
    public void setTimeout(long timeoutMs) {
        m_timeoutMs = timeoutMs;
    }

    /**
     * Replaces any pending timeout with one for url; when it fires, it reports onPageFailed
     * through runOnView and then finishes the tab activity.
     */
    private void startTimeout(final String url) {
        cancelTimeout(); 
        
        if (m_timeoutMs > 0) {
            final ScExternalWebView webView = this;
            m_timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.w("ScExternalWebView", "ScExternalWebView timeout after " + m_timeoutMs + "ms");
                    GameApp.getInstance().runOnView(() -> {
                        webView.onPageFailed(url);
                    });
                    
                    try {
                        GameApp.getInstance().finishActivity(41036);
                    } catch (Exception e) {
                        Log.w("ScExternalWebView", "Could not close Custom Tab on timeout: " + e.getMessage());
                    }
                }
            };
            // Example: with the default 60000, a load that gets no finished or failed navigation
            // event and no activity result within a minute is reported as failed.
            m_timeoutHandler.postDelayed(m_timeoutRunnable, m_timeoutMs);
        }
    }

    /**
     * Does nothing when no timeout is pending, so its many callers may invoke it more than once.
     */
    private void cancelTimeout() {
        if (m_timeoutRunnable != null && m_timeoutHandler != null) {
            m_timeoutHandler.removeCallbacks(m_timeoutRunnable);
            m_timeoutRunnable = null;
        }
    }

    /**
     * Implemented in native code and called through GameApp.runOnView from the callback, timeout
     * and activity-result paths.
     */
    public native void onPageFinished(String url);

    public native void onPageFailed(String url);

    public native void onClosed();

    /**
     * Receives session navigation events for the URL last passed to setUrl; one instance serves
     * every load, so setUrl must reset the finished flag for each new URL.
     */
    public class CustomTabsCallbackImpl extends CustomTabsCallback {
        public String m_loadedUrl;
        public boolean m_didFinishLoad = false;
        public final ScExternalWebView webView = ScExternalWebView.this;

        public void setUrl(String url) {
            m_loadedUrl = url;
            m_didFinishLoad = false;
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            switch (navigationEvent) {
                // Failures are reported every time they arrive, unlike finished events; an empty
                // string is passed when setUrl was never called.
                case NAVIGATION_FAILED:
                    webView.cancelTimeout();
                    GameApp.getInstance().runOnView(() -> webView.onPageFailed(m_loadedUrl != null ? m_loadedUrl : ""));
                    break;
                case NAVIGATION_FINISHED:
                    // Only the first finished navigation per loaded URL is reported
                    if (!m_didFinishLoad) {
                        m_didFinishLoad = true;
                        webView.cancelTimeout();
                        GameApp.getInstance().runOnView(() -> webView.onPageFinished(m_loadedUrl != null ? m_loadedUrl : ""));
                    }
                    break;
            }
        }
    }

    /**
     * Handles the result of the tab launched with request code 41036, which comes back when that
     * tab activity finishes.
     */
    public class ActivityResultListener implements GameApp.OnActivityResultListener {
        public final ScExternalWebView webView = ScExternalWebView.this;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 41036) {
                webView.cancelTimeout();
                // Timeout and visibility are cleared before onClosed so a pending timeout cannot
                // also report a failure; the listener then unregisters, so it handles only one
                // result.
                webView.m_isVisible = false;
                GameApp.getInstance().runOnView(() -> {
                    webView.onClosed();
                });
                GameApp.getInstance().removeActivityResultListener(this);
            }
        }
    }
}
