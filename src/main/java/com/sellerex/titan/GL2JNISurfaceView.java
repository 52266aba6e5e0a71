package com.sellerex.titan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game stage: the engine renders into this view's surface, and its surface, touch and mouse
 * events go to the engine once the native libraries are loaded. Keys reach the engine through
 * GameApp.
 */
public class GL2JNISurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public GL2JNISurfaceView(Context context) {
        super(context);
        setId(R.id.stage);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceCreated(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceChanged(holder.getSurface(), width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnSurfaceDestroyed(holder.getSurface());
        }
    }

    /**
     * A move reports every pointer; a down or up reports the pointer that changed. A mouse also
     * reports its position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!GameApp.isNativeLibraryLoaded()) {
            return false;
        }
        final int action = event.getActionMasked();
        if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
            GameApp.nOnMouseEvent(event.getX(), event.getY());
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                GameApp.nOnTouchEvent((int) event.getX(i), (int) event.getY(i), action, event.getPointerId(i));
            }
        } else {
            final int i = event.getActionIndex();
            GameApp.nOnTouchEvent((int) event.getX(i), (int) event.getY(i), action, event.getPointerId(i));
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (GameApp.isNativeLibraryLoaded() && event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE) {
            GameApp.nOnMouseHoverEvent(event.getX(), event.getY());
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    public void setFixedSize(int width, int height) {
        getHolder().setFixedSize(width, height);
    }

    /**
     * The window changes size with these modes: the engine gets the new configuration, and the
     * surface follows on the next layout.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        onWindowModeChanged(newConfig);
    }

    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        onWindowModeChanged(newConfig);
    }

    private void onWindowModeChanged(Configuration newConfig) {
        if (GameApp.isNativeLibraryLoaded()) {
            GameApp.nOnConfigurationChanged(newConfig);
        }
        requestLayout();
    }
}
