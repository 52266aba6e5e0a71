/*
 * Stand-in for FMOD's Java helper class (org.fmod.FMOD), which is not served. The real class hands
 * the application context to the FMOD native library; here it keeps the context while FMOD is
 * open.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
