/*
 * Text field that forwards keyboard input to native code through VirtualKeyboardHandler. The IME
 * Done action, the Enter and Escape keys, text changes and selection moves each become a native
 * callback, most of them posted with GameApp.runOnView. Selection positions are first converted
 * from UTF-16 indices to UTF-8 byte offsets by utf8Length. setTextFromCPP replaces the contents
 * while setTextCalledFromCpp is set, so the text watcher does not report that change back.
 */
package com.sellerex.titan;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class TitanEditText extends EditText {
    /**
     * Shared runnable posted when the IME reports its Done action.
     */
    public static final Runnable okRunnable = new Runnable() {
        @Override
        public void run() {
            VirtualKeyboardHandler.inputOkPressed();
        }
    };

    @SuppressWarnings("deprecation")
    public TitanEditText(Context context) {
        super(context);

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returns false even after handling Done, so the default editor action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    GameApp.getInstance().runOnView(okRunnable);
                }
                return false;
            }
        });

        // Enter and Escape are consumed so the view does not act on them itself, and reported
        // once, when the key goes up.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        VirtualKeyboardHandler.inputOkPressed();
                    }
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        VirtualKeyboardHandler.inputEscPressed();
                    }
                    return true;
                }

                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {

            // Text as it was before the current edit; afterTextChanged compares against it to skip
            // edits that leave the text unchanged.
            public String beforeChange = "";

            public void afterTextChanged(Editable text) {
                final String textString = text.toString();
                if (!textString.equals(beforeChange) && !setTextCalledFromCpp) {
                    GameApp.getInstance().runOnView(new Runnable() {
                        public void run() {
                            VirtualKeyboardHandler.inputTextChanged(textString);
                        }
                    });
                }
            }

            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                beforeChange = text.toString();
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {

            }

        });
    }

    /**
     * Counts the bytes the text would take in UTF-8 by walking code points, so a surrogate pair is
     * read as one code point and counts as 4. For "aé€" followed by one emoji, the result is
     * 1+2+3+4 = 10.
     */
    public static int utf8Length(String utf16Text) {
        int utf8Length = 0;
        int i = 0;
        int length = utf16Text.length();
        while (i < length) {
            int codePoint = Character.codePointAt(utf16Text, i);
            i += Character.charCount(codePoint);
            utf8Length += codePoint < 0x80 ? 1 : codePoint < 0x800 ? 2 : codePoint < 0x10000 ? 3 : 4;
        }
        return utf8Length;
    }

    /**
     * True only while setTextFromCPP is running.
     */
    public boolean setTextCalledFromCpp;

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        GameApp app = GameApp.getInstance();

        CharSequence text = getText();

        // Native code expects byte offsets, so each end is the UTF-8 length of the text before it.
        // For "é!" with the cursor after "!", selStart 2 becomes 3; a collapsed selection reuses
        // the start value.
        final int correctedStart = utf8Length(text.subSequence(0, selStart).toString());
        final int correctedEnd = (selEnd == selStart) ? correctedStart : utf8Length(text.subSequence(0, selEnd).toString());

        app.runOnView(new Runnable() {
            public void run() {
                VirtualKeyboardHandler.inputSelectionChanged(correctedStart, correctedEnd);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            // When the field regains window focus while the handler still marks the keyboard
            // visible, the keyboard is reopened with the last native flag and font.
            boolean isVisibleKeyboard = VirtualKeyboardHandler.visible;
            if (this.hasFocus() && isVisibleKeyboard) {
                VirtualKeyboardHandler.showKeyboard();
            }
            GameApp app = GameApp.getInstance();
            // The game activity may already be gone when this is called.
            if (app != null) {
                app.handleFocusGained();
                VirtualKeyboardHandler.updateUIFlags();
            }
        }
    }

    /**
     * Editable.replace runs the text watchers synchronously, so they see the flag set; clearing it
     * afterwards lets user edits be reported again.
     */
    public void setTextFromCPP(String text) {
        setTextCalledFromCpp = true;
        Editable editable = getEditableText();
        editable.replace(0, editable.length(), text);
        setTextCalledFromCpp = false;
    }
}
