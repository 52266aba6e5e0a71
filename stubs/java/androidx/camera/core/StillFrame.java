/* Stand-in for androidx.camera (not served): a YUV_420_888 frame of a still picture. */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public final class StillFrame implements ImageProxy {
    private final byte[][] planes;
    private final int width;
    private final int height;
    private final Runnable onClose;
    private boolean closed;

    /** planes: Y at full size, U and V at half width and height; onClose runs on the first close. */
    public StillFrame(byte[][] planes, int width, int height, Runnable onClose) {
        this.planes = planes;
        this.width = width;
        this.height = height;
        this.onClose = onClose;
    }

    @Override
    public Image getImage() {
        if (closed) {
            return null;
        }
        return new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            // Gives no planes, while a YUV_420_888 Image from the platform has three; the pixels
            // are only reachable through the frame's own getPlanes.
            public Image.Plane[] getPlanes() { return new Image.Plane[0]; }
            public void close() { StillFrame.this.close(); }
        };
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        PlaneProxy[] proxies = new PlaneProxy[3];
        for (int i = 0; i < 3; i++) {
            final ByteBuffer buffer = ByteBuffer.wrap(planes[i]);
            final int rowStride = i == 0 ? width : width / 2;
            proxies[i] = new PlaneProxy() {
                public ByteBuffer getBuffer() { return buffer; }
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 1; }
            };
        }
        return proxies;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
    }
}
