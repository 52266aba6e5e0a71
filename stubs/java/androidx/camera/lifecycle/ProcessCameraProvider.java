/*
 * Stand-in for androidx.camera (not served; there is no camera here). The device's back camera
 * films a still picture: the image file named by the setting "image" in the preferences file
 * "camera_stand_in". Without that file there is no camera. Its sensor is mounted at the setting
 * "sensor_rotation" in degrees (0 unless set). While its owner is started, the camera films a
 * YUV_420_888 frame of the picture every 100 ms for the bound analysis.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    public static final String PREFERENCES = "camera_stand_in";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Runnable filming;

    private ProcessCameraProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ProcessCameraProvider provider = new ProcessCameraProvider(context);
        return new ListenableFuture<ProcessCameraProvider>() {
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return true;
            }

            public ProcessCameraProvider get() {
                return provider;
            }

            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return provider;
            }
        };
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String path = settings.getString("image", null);
        int sensorRotation = settings.getInt("sensor_rotation", 0);
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null || selector.lensFacing != CameraSelector.LENS_FACING_BACK) {
            throw new IllegalArgumentException("No camera available for " + selector.lensFacing);
        }
        // Drops the frames of any earlier binding first, whereas CameraX's bindToLifecycle keeps
        // use cases already bound and adds these to them.
        unbindAll();
        // Frames take the picture's size cut down to even numbers (641 by 481 gives 640 by 480),
        // ignoring any ImageAnalysis target resolution, which CameraX would match as closely as
        // the camera allows.
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        byte[][] planes = yuv(picture);
        for (UseCase useCase : useCases) {
            if (useCase instanceof Preview) {
                ((Preview) useCase).bindToCamera(new Size(width, height));
            }
        }
        filming = new Runnable() {
            public void run() {
                if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    for (UseCase useCase : useCases) {
                        if (useCase instanceof ImageAnalysis) {
                            ((ImageAnalysis) useCase).deliverFrame(planes, width, height);
                        }
                    }
                }
                // Reposts itself until unbindAll, even after the owner is destroyed, when CameraX
                // would unbind on its own.
                main.postDelayed(this, 100);
            }
        };
        main.postDelayed(filming, 100);
        return () -> () -> sensorRotation;
    }

    public void unbindAll() {
        if (filming != null) {
            main.removeCallbacks(filming);
            filming = null;
        }
    }

    /** The picture as Y, U and V planes (U and V at half size, neutral). */
    private static byte[][] yuv(Bitmap picture) {
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = picture.getPixel(col, row);
                y[row * width + col] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[width * height / 4];
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        return new byte[][]{y, u, v};
    }

}
