/*
 * Shows a Flutter UI in a translucent application panel window laid over an activity. Touch,
 * generic and trackball events go to the Flutter view when they land inside hit-test rectangles
 * and back to the activity otherwise. The constructor attaches the view to a shared engine,
 * installs a custom text input plugin and adds the panel to the activity's window manager;
 * attaching reports the panel resumed. Rectangles arrive normalized and are rescaled to pixels on
 * each size change. destroy removes the window, which triggers the detach path that releases the
 * platform plugin and reports the panel paused.
 */
package com.sellerex.id;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterTextureView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.editing.CustomTextInputPlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FlutterPanel extends FrameLayout {
    private static final String TAG = "FlutterPanel";
    private final Activity activity;
    private final FlutterEngine engine;
    private final FlutterPanelPlatformPlugin platformPlugin;
    private final FlutterSupport flutterSupport;

    /**
     * Rectangles as fractions of the panel's width and height, kept so they can be rescaled
     * whenever the size changes; hitTestRects holds the pixel versions derived from them.
     */
    private final List<RectF> hitTestRectsNormalized = new ArrayList<>();
    private final List<RectF> hitTestRects = new ArrayList<>();

    private final FlutterView view;

    public FlutterPanel(Activity context, FlutterEngine engine, FlutterSupport flutterSupport) {
        super(context);

        this.activity = context;
        this.engine = engine;
        this.flutterSupport = flutterSupport;
        // The delegate always returns true, so a pop request from Flutter counts as handled and
        // never reaches the plugin's fallback of destroying the panel.
        platformPlugin = new FlutterPanelPlatformPlugin(this, engine.getPlatformChannel(), () -> true);

        FlutterTextureView textureView = new FlutterTextureView(context);
        // A non-opaque texture view together with the translucent window format lets the activity
        // show through wherever Flutter draws nothing.
        textureView.setOpaque(false);
        view = new FlutterView(context, textureView);
        view.attachToFlutterEngine(engine);

        // Swap in a custom text input plugin, also in the view's private field
        CustomTextInputPlugin plugin = new CustomTextInputPlugin(
                view,
                engine.getTextInputChannel(),
                engine.getScribeChannel(),
                engine.getPlatformViewsController(),
                engine.getPlatformViewsController2());
        // The custom plugin replaces the registered one in the platform views controller and, via
        // reflection, in the view's private field; if that field is missing or inaccessible the
        // exception is swallowed and the view keeps the plugin it created itself.
        engine.getPlatformViewsController().detachTextInputPlugin();
        engine.getPlatformViewsController().attachTextInputPlugin(plugin);
        try {
            Field field = view.getClass().getDeclaredField("textInputPlugin");
            field.setAccessible(true);
            field.set(view, plugin);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // ignore
        }

        addView(view, generateLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));

        WindowManager windowManager = context.getWindowManager();

        // A full-size panel window above the activity; FLAG_NOT_TOUCH_MODAL lets touches outside
        // this window reach windows behind it, and ADJUST_RESIZE resizes it when the soft keyboard
        // shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        params.gravity = Gravity.START | Gravity.TOP;

        // Drawing into the short-edge display cutout area is only available from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Adding the window attaches the panel, which runs onAttachedToWindow and so reports the
        // panel resumed.
        windowManager.addView(this, params);
        setSystemUiVisibility(view, activity);
    }

    /**
     * True when the event's panel-local point lies in any pixel rectangle; with no rectangles set
     * every event misses and goes to the activity. RectF.contains includes the left and top edges,
     * excludes right and bottom, and is false for empty rectangles.
     */
    private boolean hitTest(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        for (RectF hitTestRect : hitTestRects) {
            if (hitTestRect.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the activity decor view's current flags and adds layout flags so the view lays out as
     * if the status and navigation bars were hidden, drawing beneath them with stable insets.
     */
    public static void setSystemUiVisibility(View view, Activity activity) {
        view.setSystemUiVisibility(activity.getWindow().getDecorView()
                .getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Rebuilds the pixel list from scratch: with w=1080 and h=1920, the normalized rectangle (0,
     * 0.5, 1, 1) becomes (0, 960, 1080, 1920).
     */
    private void updateHitTestRects(int w, int h) {
        hitTestRects.clear();
        for (RectF hitTestRectNormalized : hitTestRectsNormalized) {
            hitTestRects.add(new RectF(
                    hitTestRectNormalized.left * w,
                    hitTestRectNormalized.top * h,
                    hitTestRectNormalized.right * w,
                    hitTestRectNormalized.bottom * h));
        }
    }

    /**
     * Detach failures are logged rather than thrown so the window is still removed;
     * removeViewImmediate detaches synchronously, so onDetachedFromWindow runs before this
     * returns.
     */
    public void destroy() {
        try {
            view.detachFromFlutterEngine();
        } catch (Exception e) {
            Log.e(TAG, "detachFromFlutterEngine failed", e);
        }

        WindowManager windowManager = activity.getWindowManager();
        windowManager.removeViewImmediate(this);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Events outside every hit-test rectangle are handed to the activity as if the panel were
        // not there; only hits reach the Flutter view.
        return !hitTest(event) ?
                activity.dispatchGenericMotionEvent(event) :
                super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Children, including the Flutter view, see the key first; only an unconsumed event
        // reaches this panel's onKeyDown and onKeyUp through event.dispatch.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        // Re-dispatch the event to this view's own key handlers.
        return event.dispatch(this, getKeyDispatcherState(), this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return !hitTest(event) ?
                activity.dispatchTouchEvent(event) :
                super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return !hitTest(event) ?
                activity.dispatchTrackballEvent(event) :
                super.dispatchTrackballEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        flutterSupport.onPanelResumed(activity);
    }

    public void onBackPressed() {
        engine.getNavigationChannel().popRoute();
    }

    /**
     * Runs when the window is removed, including through destroy; the platform message handler is
     * cleared before the view is detached from the engine and the panel is reported paused.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        platformPlugin.destroy();
        view.detachFromFlutterEngine();
        flutterSupport.onPanelPaused(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starting tracking on the down event is what makes isTracking true on the matching up, so
        // back is acted on only after a full press.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            event.startTracking();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A canceled up is ignored; otherwise Back or Escape asks Flutter's navigator to pop a
        // route instead of closing the panel.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
                && event.isTracking()
                && !event.isCanceled()) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateHitTestRects(w, h);
    }

    /**
     * Reads a flat array of normalized left, top, right, bottom groups of four; a trailing partial
     * group is dropped, so a length of 10 yields two rectangles and ignores the last two values.
     * Before the panel has a size every pixel rectangle is zero-size until onSizeChanged rescales
     * them.
     */
    public void setHitTestRects(float[] rects) {
        hitTestRectsNormalized.clear();

        for (int i = 0; i + 3 < rects.length; i += 4) {
            hitTestRectsNormalized.add(new RectF(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]));
        }

        updateHitTestRects(getWidth(), getHeight());
    }
}
