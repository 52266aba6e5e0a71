package com.sellerex.titan;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Loads the engine library straight from the app's native library directory, which works where
 * the system loader does not find it.
 */
public final class LibsSideload {
    private LibsSideload() {
    }

    /** False when the file is missing or cannot be loaded. */
    public static boolean loadLibG(Context context) {
        try {
            File lib = new File(context.getApplicationInfo().nativeLibraryDir, "libg.so");
            if (!lib.isFile()) {
                return false;
            }
            System.load(lib.getAbsolutePath());
            return true;
        } catch (UnsatisfiedLinkError | RuntimeException e) {
            Log.w("LibsSideload", "Cannot load libg.so", e);
            return false;
        }
    }
}
