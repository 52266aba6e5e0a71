/*
 * Static bridge between native code and the on-screen keyboard. showKeyboard and
 * dismissKeyboardDialog create and dismiss the single KeyboardDialog in sm_keyboardDialog on the
 * UI thread, and visible records whether a keyboard was requested. setMaxTextLength hands input
 * filters and IME options to KeyboardDialog, and setText passes text decoded from UTF-8 to it. The
 * native methods carry OK, Escape, text, selection and size events back to native code.
 */
package com.sellerex.titan;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.inputmethod.EditorInfo;

import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;

/**
 * Class for interacting with virtual keyboard.
 */
public class VirtualKeyboardHandler {

    /**
     * -1 is the no-limit value that setMaxTextLength accepts; keyboard type 0 selects the
     * ASCII-only setup, and any other value selects the normal one.
     */
    public static int maxTextLength = -1;
    public static int currentKeyboardType = 1;
    /**
     * Stored by the two-argument showKeyboard so the no-argument form can reopen the same kind of
     * keyboard.
     */
    public static String m_lastFontUsed;
    public static boolean m_lastKeyboardWasNative;
    public static boolean visible = false;

    @SuppressWarnings("unused")
    public static void showKeyboard() {
        showKeyboard(m_lastKeyboardWasNative, m_lastFontUsed);
    }

    /**
     * The dialog is reused while it is still showing and replaced otherwise; visible is set only
     * when the posted work runs.
     */
    public static void showKeyboard(final boolean useNativeInput, final String fontName) {
        final GameApp gameApp = GameApp.getInstance();
        m_lastKeyboardWasNative = useNativeInput;
        m_lastFontUsed = fontName;
        gameApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sm_keyboardDialog == null || !sm_keyboardDialog.isShowing()) {
                    sm_keyboardDialog = new KeyboardDialog(gameApp);
                } else if (sm_keyboardDialog.isShowing()) {
                }
                sm_keyboardDialog.showKeyboard(useNativeInput, fontName);
                visible = true;
            }
        });
    }

    @SuppressWarnings("unused")
    public static void hideKeyboard() {
        dismissKeyboardDialog(false, true);
    }

    public static float getKeyboardSize(int height) {
        return KeyboardDialog.getKeyboardSize(height);
    }

    public static native String getFontPath(String fontName);

    /**
     * The array is sized exactly for the filters in use: one for a non-negative limit and one for
     * type 0. With maxLength 10 and type 0 it holds the length filter and then asciiFilter; with
     * -1 and type 1 it is empty.
     */
    public static void setMaxTextLength(int maxLength, int keyboardType) {
        // 0 == ascii
        int inputFiltersLength = (keyboardType == 0) ? 1 : 0;
        int imeOptions;
        if (maxLength >= 0) {
            inputFiltersLength++;
        }
        maxTextLength = maxLength;
        currentKeyboardType = keyboardType;

        InputFilter inputFilters[] = new InputFilter[inputFiltersLength];
        int i = 0;
        if (maxLength >= 0) {
            inputFilters[i++] = new BetterLengthFilter(maxLength);
        }
        if (keyboardType == 0) {
            inputFilters[i++] = asciiFilter;
            // ASCII-only keyboard
            imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        } else {
            // Normal keyboard
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
        }
        KeyboardDialog.setFilters(inputFilters);
        KeyboardDialog.setImeOptions(imeOptions);
    }

    public static void dismissKeyboardDialog(final boolean stillTyping, final boolean calledFromCpp) {
        // Always posted: a showKeyboard queued just before creates its dialog first, and this
        // dismisses it.
        GameApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread because an earlier queued dismiss may already have
                // cleared the dialog. visible is cleared at once on the calling thread, and again
                // here after a queued show set it.
                if (sm_keyboardDialog != null) {
                    sm_keyboardDialog.dismissKeyboard(stillTyping, calledFromCpp);
                    sm_keyboardDialog = null;
                    visible = false;
                }
            }
        });
        visible = false;
    }

    /**
     * Reads the dialog on the calling thread, so it does nothing until a queued show has created
     * the dialog.
     */
    public static void updateUIFlags() {
        if (sm_keyboardDialog != null) {
            sm_keyboardDialog.updateUIFlags();
        }
    }

    /**
     * If decoding fails, the exception goes to GameApp.debuggerException and the dialog text is
     * not changed.
     */
    public static void setText(byte[] byteText) {
        final String text;
        try {
            text = new String(byteText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            GameApp.debuggerException(e);
            return;
        }
        KeyboardDialog.setTextFromCpp(text);
    }

    public static native void inputEscPressed();

    public static native void inputOkPressed();

    public static native void inputTextChanged(String text);

    public static native void inputKeyboardDismissed();

    public static native void inputSelectionChanged(int anchor, int focus);

    public static native void keyboardSizeChanged(float safeWidth, float safeHeight);

    /**
     * Length limit counted in UTF-16 units that never cuts inside a user-perceived character.
     */
    public static class BetterLengthFilter implements InputFilter {

        public final int m_maxTextLength;

        public BetterLengthFilter(int maxLength) {
            m_maxTextLength = maxLength;
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // keep is how many units may be inserted: the limit minus the text that survives
            // outside the replaced range. Returning "" rejects the insertion, and returning null
            // accepts it whole.
            int keep = m_maxTextLength - (dest.length() - (dend - dstart));
            if (keep <= 0) {
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // The source is cut at the last character boundary not beyond keep, found with a
                // character BreakIterator. With keep 2, "abc" gives "ab", while "a" followed by an
                // emoji (boundaries 1 and 3) gives "a" rather than half a surrogate pair.
                BreakIterator iterator = BreakIterator.getCharacterInstance();
                iterator.setText(source.subSequence(start, end).toString());
                int utf16Offset = 0;
                int utf8Bytes = 0;
                int utf16OffsetPrevious = iterator.first();
                int utf8BytesPrevious = 0;
                utf16Offset = iterator.next();
                while (utf16Offset != BreakIterator.DONE) {
                    if (utf16Offset > keep)
                        break;
                    utf8Bytes += utf16Offset - utf16OffsetPrevious;
                    utf8BytesPrevious = utf8Bytes;
                    utf16OffsetPrevious = utf16Offset;
                    utf16Offset = iterator.next();
                }
                return source.subSequence(start, utf8BytesPrevious + start);
            }
        }
    }

    /**
     * Rejects a whole insertion when any of its chars is 128 or above, so pasting "café" adds
     * nothing; pure ASCII passes unchanged.
     */
    public static final InputFilter asciiFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            while (start < end)
                if (source.charAt(start++) >= 128) {
                    return "";
                }
            return null;
        }
    };

    /**
     * The single dialog instance; in this class it is written and cleared only inside runnables
     * posted to the UI thread.
     */
    public static KeyboardDialog sm_keyboardDialog;

}
