/* Stand-in for androidx.camera (not served): what is known of a camera. */
package androidx.camera.core;

public interface CameraInfo {
    int getSensorRotationDegrees();
}
