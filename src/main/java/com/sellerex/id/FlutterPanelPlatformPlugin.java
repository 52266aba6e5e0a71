/*
 * Answers platform channel messages from the Flutter engine for a FlutterPanel: clipboard reads
 * and writes, text sharing, click sounds, haptic feedback and back navigation. System chrome
 * messages such as UI mode, overlay style and orientation are accepted and do nothing. The
 * constructor registers the anonymous handler on the channel, and each handler method forwards to
 * a method of the outer class that works through the panel and its context. destroy unregisters
 * the handler; the panel calls it when its window detaches, after which messages no longer reach
 * this object.
 */
package com.sellerex.id;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.Log;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.AppSwitcherDescription;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.ClipboardContentFormat;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.HapticFeedbackType;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.PlatformMessageHandler;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SoundType;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemChromeStyle;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiMode;
import io.flutter.embedding.engine.systemchannels.PlatformChannel.SystemUiOverlay;

import java.io.IOException;
import java.util.List;

public class FlutterPanelPlatformPlugin {
    private static final String TAG = "ViewPlatformPlugin";
    private final FlutterPanel view;
    private final PlatformChannel platformChannel;
    @Nullable
    private final PlatformPluginDelegate platformPluginDelegate;

    public FlutterPanelPlatformPlugin(FlutterPanel view, PlatformChannel platformChannel) {
        this(view, platformChannel, null);
    }

    public FlutterPanelPlatformPlugin(FlutterPanel view, PlatformChannel platformChannel, @Nullable PlatformPluginDelegate delegate) {
        this.view = view;
        this.platformChannel = platformChannel;
        // The channel holds a single handler, so creating another plugin on the same channel
        // replaces this one.
        this.platformChannel.setPlatformMessageHandler(this.mPlatformMessageHandler);
        this.platformPluginDelegate = delegate;
    }

    /**
     * Each callback delegates to the outer class; setFrameworkHandlesBack only runs the
     * interface's default method.
     */
    final PlatformMessageHandler mPlatformMessageHandler = new PlatformMessageHandler() {
        @Override
        public void showSystemUiMode(SystemUiMode mode) {
            setSystemChromeEnabledSystemUIMode(mode);
        }

        @Override
        public void restoreSystemUiOverlays() {
            restoreSystemChromeSystemUIOverlays();
        }

        @Override
        public void setSystemUiOverlayStyle(SystemChromeStyle systemUiOverlayStyle) {
            setSystemChromeSystemUIOverlayStyle(systemUiOverlayStyle);
        }

        @Override
        public void playSystemSound(SoundType soundType) {
            FlutterPanelPlatformPlugin.this.playSystemSound(soundType);
        }

        @Override
        public void vibrateHapticFeedback(HapticFeedbackType feedbackType) {
            FlutterPanelPlatformPlugin.this.vibrateHapticFeedback(feedbackType);
        }

        @Override
        public void showSystemOverlays(@NonNull List systemOverlays) {
            setSystemChromeEnabledSystemUIOverlays(systemOverlays);
        }

        @Override
        public void setPreferredOrientations(int androidOrientation) {
            setSystemChromePreferredOrientations(androidOrientation);
        }

        @Override
        public void setApplicationSwitcherDescription(AppSwitcherDescription description) {
            setSystemChromeApplicationSwitcherDescription(description);
        }

        @Override
        public boolean clipboardHasStrings() {
            return FlutterPanelPlatformPlugin.this.clipboardHasStrings();
        }

        @Override
        public void setClipboardData(@NonNull String text) {
            FlutterPanelPlatformPlugin.this.setClipboardData(text);
        }

        @Override
        public CharSequence getClipboardData(@Nullable ClipboardContentFormat format) {
            return FlutterPanelPlatformPlugin.this.getClipboardData(format);
        }

        @Override
        public void share(@NonNull String text) {
            FlutterPanelPlatformPlugin.this.share(text);
        }

        @Override
        public void popSystemNavigator() {
            FlutterPanelPlatformPlugin.this.popSystemNavigator();
        }

        @Override
        public void setFrameworkHandlesBack(boolean frameworkHandlesBack) {
            PlatformMessageHandler.super.setFrameworkHandlesBack(frameworkHandlesBack);
        }

        @Override
        public void setSystemUiChangeListener() {
            setSystemChromeChangeListener();
        }
    };

    /**
     * Returns the first clip item as text. The result is null when there is no primary clip, when
     * a format other than plain text is requested, when a content Uri cannot be opened as text, or
     * when access throws a SecurityException, which is logged as a warning.
     */
    @Nullable
    private CharSequence getClipboardData(@Nullable PlatformChannel.ClipboardContentFormat format) {
        ClipboardManager clipboard =
                (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (!clipboard.hasPrimaryClip()) {
            return null;
        }

        try {
            // Getting the clipboard data can require coercion, which can throw.
            ClipData clip = clipboard.getPrimaryClip();

            if (clip == null) {
                return null;
            }

            if (format == null || format == ClipboardContentFormat.PLAIN_TEXT) {
                ClipData.Item item = clip.getItemAt(0);
                if (item.getUri() != null) {
                    // Check to see if the Uri can be resolved to a file, then close it again.
                    AssetFileDescriptor file = view.getContext().getContentResolver().openTypedAssetFileDescriptor(item.getUri(), "text/*", null);
                    if (file != null) {
                        file.close();
                    }
                }
                // coerceToText turns a text, Uri or Intent item into a CharSequence using the
                // panel's context.
                return item.coerceToText(view.getContext());
            }
        } catch (SecurityException e) {
            // Do not forward the exception if we don't have access to the clipboard, but
            // warn about it.
            Log.w(TAG, "Attempted to get clipboard data that requires additional permission(s)." +
                    "\nSee the exception details for which permission(s) are required, and" +
                    " consider adding them to your Android Manifest as described in:" +
                    "\nhttps://developer.android.com/guide/topics/permissions/overview", e);
        } catch (IOException e) {
            // Resolving to a file, or closing it, failed.
            return null;
        }

        return null;
    }

    private boolean clipboardHasStrings() {
        ClipboardManager clipboard =
                (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (!clipboard.hasPrimaryClip()) {
            return false;
        }

        ClipDescription description = clipboard.getPrimaryClipDescription();
        if (description == null) {
            // If the clipboard is empty, then getPrimaryClipDescription returns null.
            return false;
        }
        return description.hasMimeType("text/*");
    }

    private void setClipboardData(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Replaces the whole primary clip with one plain-text item; the label is descriptive
        // metadata, not part of the pasted text.
        ClipData clip = ClipData.newPlainText("text label?", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * With the delegate FlutterPanel passes, which always returns true, this returns before
     * destroying the panel; only a plugin built without a delegate, or whose delegate returns
     * false, removes the panel's window.
     */
    private void popSystemNavigator() {
        // Let the delegate handle it first; otherwise close the panel.
        if (platformPluginDelegate != null && platformPluginDelegate.popSystemNavigator()) return;

        view.destroy();
    }

    private void playSystemSound(@NonNull SoundType soundType) {
        // Only CLICK produces a sound; any other sound type is ignored.
        if (soundType == SoundType.CLICK) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }

    /**
     * Maps each Flutter feedback type onto a view haptic constant performed on the panel; any type
     * not listed does nothing.
     */
    public void vibrateHapticFeedback(@NonNull PlatformChannel.HapticFeedbackType feedbackType) {
        switch (feedbackType) {
            case STANDARD:
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                break;
            case LIGHT_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                break;
            case MEDIUM_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                break;
            case HEAVY_IMPACT:
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                break;
            case SELECTION_CLICK:
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                break;
            default:
                break;
        }

    }

    private void setSystemChromeEnabledSystemUIMode(@NonNull SystemUiMode systemUiMode) {
    }

    private void restoreSystemChromeSystemUIOverlays() {
        updateSystemUiOverlays();
    }

    public void updateSystemUiOverlays() {
    }

    private void setSystemChromeSystemUIOverlayStyle(@NonNull SystemChromeStyle systemChromeStyle) {
    }


    private void setSystemChromeEnabledSystemUIOverlays(@NonNull List<SystemUiOverlay> overlays) {
    }

    private void setSystemChromePreferredOrientations(int orientation) {
    }

    // No-op
    private void setSystemChromeApplicationSwitcherDescription(AppSwitcherDescription description) {
    }

    // No-op
    private void setSystemChromeChangeListener() {
    }

    /**
     * Clears the channel's handler so messages arriving after the panel is torn down are not sent
     * to this plugin or its panel.
     */
    public void destroy() {
        platformChannel.setPlatformMessageHandler(null);
    }

    /**
     * Lets the owner intercept a pop request from Flutter: return true when it has been handled,
     * or false to let the plugin destroy the panel.
     */
    public interface PlatformPluginDelegate {
        boolean popSystemNavigator();
    }

    /**
     * Sends the text through the system share chooser, which has no title; the panel's context is
     * the activity it was built with, so no new-task flag is needed to start it.
     */
    private void share(@NonNull String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        view.getContext().startActivity(Intent.createChooser(sendIntent, null));
    }
}
