package com.sellerex.titan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * The text field behind the virtual keyboard: a dialog at the bottom of the screen that holds a
 * TitanEditText. With the game's own text input the field is invisible and only feeds the
 * engine; with native input it is shown. Filters, IME options and text set from the engine are
 * kept for the next dialog too.
 */
public class KeyboardDialog extends Dialog {
    public static InputFilter[] filters = new InputFilter[0];
    public static int imeOptions;
    public static String textFromCpp = "";

    public final GameApp gameApp;
    public final TitanEditText editText;

    public KeyboardDialog(GameApp gameApp) {
        super(gameApp, R.style.KeyboardDialog);
        this.gameApp = gameApp;
        editText = new TitanEditText(gameApp);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        setContentView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCanceledOnTouchOutside(false);
        // Closed by the user (back): the engine is told.
        setOnCancelListener(dialog -> {
            hideSoftInput();
            VirtualKeyboardHandler.visible = false;
            VirtualKeyboardHandler.sm_keyboardDialog = null;
            gameApp.runOnView(VirtualKeyboardHandler::inputKeyboardDismissed);
        });
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(R.style.KeyboardDialogAnimation);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void showKeyboard(boolean useNativeInput, String fontName) {
        editText.setTextAppearance(useNativeInput ? R.style.largeEdittextText : R.style.invisibleText);
        editText.setBackgroundResource(useNativeInput ? R.drawable.edit_text_style : android.R.color.transparent);
        if (useNativeInput && fontName != null && !fontName.isEmpty()) {
            final String fontPath = VirtualKeyboardHandler.getFontPath(fontName);
            if (fontPath != null && new File(fontPath).isFile()) {
                editText.setTypeface(Typeface.createFromFile(fontPath));
            }
        }
        editText.setFilters(filters);
        editText.setImeOptions(imeOptions);
        editText.setTextFromCPP(textFromCpp);
        editText.setSelection(editText.length());
        show();
        updateUIFlags();
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closed by the engine or the game; the engine is told only when it did not ask. */
    public void dismissKeyboard(boolean stillTyping, boolean calledFromCpp) {
        if (!stillTyping) {
            hideSoftInput();
        }
        dismiss();
        if (!calledFromCpp) {
            gameApp.runOnView(VirtualKeyboardHandler::inputKeyboardDismissed);
        }
    }

    public final void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** The dialog's window follows the game's immersive flags. */
    public void updateUIFlags() {
        Window window = getWindow();
        if (window != null && gameApp.systemUIVisibilityParameters != -1) {
            window.getDecorView().setSystemUiVisibility(gameApp.systemUIVisibilityParameters);
        }
    }

    /** The part of the game view of the given height that the keyboard covers, in pixels. */
    public static float getKeyboardSize(int height) {
        final View view = GameApp.getInstance().getView();
        if (view == null) {
            return 0;
        }
        final Rect visible = new Rect();
        view.getWindowVisibleDisplayFrame(visible);
        return Math.max(0, height - visible.bottom);
    }

    public static void setFilters(InputFilter[] inputFilters) {
        filters = inputFilters;
        final KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        if (dialog != null) {
            GameApp.getInstance().runOnUiThread(() -> dialog.editText.setFilters(inputFilters));
        }
    }

    public static void setImeOptions(int options) {
        imeOptions = options;
        final KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        if (dialog != null) {
            GameApp.getInstance().runOnUiThread(() -> dialog.editText.setImeOptions(options));
        }
    }

    public static void setTextFromCpp(String text) {
        textFromCpp = text;
        final KeyboardDialog dialog = VirtualKeyboardHandler.sm_keyboardDialog;
        if (dialog != null) {
            GameApp.getInstance().runOnUiThread(() -> dialog.editText.setTextFromCPP(text));
        }
    }
}
