/* Stand-in for androidx.camera (not served): the camera preview, drawn into a provided surface. */
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {
    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    private SurfaceProvider surfaceProvider;
    private ResolutionInfo resolutionInfo;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public ResolutionInfo getResolutionInfo() {
        return resolutionInfo;
    }

    /** Called by the camera it is bound to, whose frames have this size. */
    public void bindToCamera(Size size) {
        resolutionInfo = new ResolutionInfo(size);
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested(new SurfaceRequest(size));
        }
    }

}
