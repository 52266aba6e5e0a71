/*
 * Captures the game's surface view into a bitmap and returns it as compressed JPEG or PNG bytes.
 * Each method posts a PixelCopy request to the main looper, waits up to five seconds on a latch
 * for its callback, and gets the result through one-element arrays shared with that callback.
 */
package com.sellerex.titan;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidScreenshotUtility {
  /**
   * Returns JPEG bytes at quality 50, or null when the callback did not run within the wait or the
   * copy or compression did not succeed.
   */
  public static byte[] takeScreenshotJPG() {
    final GL2JNISurfaceView view = GameApp.getInstance().getView();
    final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
        Bitmap.Config.ARGB_8888);
    final CountDownLatch latch = new CountDownLatch(1);
    final byte[][] bytes = new byte[1][];
    final boolean[] success = new boolean[1];

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The callback runs on the main looper, so a caller on the main thread blocks that looper in
    // await and gets null after five seconds.
    mainHandler.post(() -> PixelCopy.request(view, bitmap, copyResult -> {
      if (copyResult == PixelCopy.SUCCESS) {
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
          if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
            bytes[0] = outputStream.toByteArray();
          }
        } catch (final IOException e) {
          throw new RuntimeException(e);
        }
      }

      // Set whether or not the copy succeeded, so it only marks that the callback ran and leaves
      // bytes[0] null on failure.
      success[0] = true;
      latch.countDown();
    }, new Handler(Looper.getMainLooper())));

    try {
      latch.await(5000, TimeUnit.MILLISECONDS);
    } catch (final InterruptedException ignored) {}

    return success[0] ? bytes[0] : null;
  }

  /**
   * Same flow as the JPEG method but lossless PNG, for which the quality value 100 has no effect.
   */
  public static byte[] takeScreenshotPNG() {
    final GL2JNISurfaceView view = GameApp.getInstance().getView();
    final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
            Bitmap.Config.ARGB_8888);
    final CountDownLatch latch = new CountDownLatch(1);
    final byte[][] bytes = new byte[1][];
    final boolean[] success = new boolean[1];

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(() -> PixelCopy.request(view, bitmap, copyResult -> {
      if (copyResult == PixelCopy.SUCCESS) {
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
          if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
            bytes[0] = outputStream.toByteArray();
          }
        } catch (final IOException e) {
          throw new RuntimeException(e);
        }
      }
      success[0] = true;
      latch.countDown();
    }, new Handler(Looper.getMainLooper())));

    try {
      latch.await(5000, TimeUnit.MILLISECONDS);
    } catch (final InterruptedException ignored) {}

    return success[0] ? bytes[0] : null;
  }
}
