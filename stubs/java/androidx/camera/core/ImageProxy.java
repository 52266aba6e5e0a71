/* Stand-in for androidx.camera (not served): one camera frame. */
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Lacks CameraX ImageProxy's getFormat and getImageInfo.
 */
public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }

    Image getImage();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    @Override
    void close();
}
