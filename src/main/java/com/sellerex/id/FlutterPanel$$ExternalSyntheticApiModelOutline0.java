package com.sellerex.id;

import android.view.WindowManager;

public abstract class FlutterPanel$$ExternalSyntheticApiModelOutline0 {
	/**
	 * Sets the display cutout mode on the params. That field exists only from API 28, so callers
	 * must check the version first.
	 */
	public static void m(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode){
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
