/* Stand-in for androidx.camera (not served): hands each camera frame to an analyzer. */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private Size targetResolution = new Size(640, 480);

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }

    public final Size targetResolution;
    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean idle = new AtomicBoolean(true);

    private ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Called by the camera it is bound to, for each frame filmed. As under STRATEGY_KEEP_ONLY_LATEST,
     * a frame filmed while the analyzer still holds the previous one is dropped.
     */
    public void deliverFrame(byte[][] planes, int width, int height) {
        Analyzer current = analyzer;
        if (current != null && idle.compareAndSet(true, false)) {
            StillFrame frame = new StillFrame(planes, width, height, () -> idle.set(true));
            executor.execute(() -> current.analyze(frame));
        }
    }
}
