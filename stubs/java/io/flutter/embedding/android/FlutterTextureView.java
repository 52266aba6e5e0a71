/* Flutter embedding stand-in (Flutter is not served): the texture that a Flutter view renders into. */
package io.flutter.embedding.android;

import android.content.Context;
import android.view.TextureView;

public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) {
        super(context);
    }
}
