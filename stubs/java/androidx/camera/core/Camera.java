/* Stand-in for androidx.camera (not served): a bound camera. */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
