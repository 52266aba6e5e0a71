/* Flutter embedding stand-in (Flutter is not served): textures that the platform draws into for Dart. */
package io.flutter.view;

import android.graphics.SurfaceTexture;

public interface TextureRegistry {
    interface SurfaceTextureEntry {
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }

    SurfaceTextureEntry createSurfaceTexture();
}
