/* Stand-in for androidx.camera (not served): a preview's request for a surface to draw into. */
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class SurfaceRequest {
    public static final class Result {
    }

    private final Size resolution;
    private Surface surface;

    SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public void provideSurface(Surface surface, Executor executor, Consumer<Result> resultListener) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }
}
