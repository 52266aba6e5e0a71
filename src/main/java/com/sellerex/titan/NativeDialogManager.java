/*
 * Shows native Android alert dialogs for the game one at a time and reports which button closed
 * each one. It also opens share choosers for text, URLs and files. ShowDialog hands out an
 * increasing id and either creates a dialog fragment at once or queues the request in
 * pendingDialogs while currentDialog is set. When a dialog closes, dialogDismissed clears
 * currentDialog, starts the next queued request, and publishes the id and button through the
 * static fields and GameApp.dialogDismissed. Dialog setup runs on the UI thread through
 * runOnUiThread, while ShowDialog and the dismissal hand-off share the class lock.
 */
package com.sellerex.titan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class NativeDialogManager extends DialogFragment {
	/**
	 * Stays -1 until onCreateDialog reads the id from the arguments.
	 */
	public int id = -1;
	/**
	 * ShowDialog increments this before using it, so the first id handed out is 1001.
	 */
	public static int idCounter = 1000;

	/**
	 * Set together with dismissedDialogID and dismissedButtonID when dialogDismissed reports a
	 * close; nativeDialogDismissAll and startupDismiss reset it.
	 */
	public static boolean doDialogDismiss = false;
	public static int dismissedDialogID;
	public static int dismissedButtonID;

	/**
	 * Set once per fragment, on dismissal or report; it blocks a second report and stops a
	 * fragment dismissed before its UI-thread setup from being shown.
	 */
	public boolean dismissed;

	public static final String VISIBLE_NATIVE_DIALOG_TAG = "NativeDialog";

	/**
	 * First-in, first-out queue of PendingDialog requests waiting for the current dialog to close;
	 * it is a raw Vector, so elements are cast on removal.
	 */
	public static final Vector pendingDialogs = new Vector();
	/**
	 * Non-null while a dialog is requested or showing. It is assigned when the dialog is requested,
	 * so that a second request queues behind it, and nulled on dismissal or when show() fails.
	 */
	public static NativeDialogManager currentDialog = null;

	/**
	 * Queued copy of a ShowDialog request, holding the id already returned to the caller.
	 */
	public static class PendingDialog {
		public int id;
		public String title = "";
		public String message = "";
		public String button = "";
		public String button2 = "";
		public String button3 = "";
	}

	/**
	 * Assigns currentDialog immediately on the calling thread, while the fragment itself is
	 * configured and shown later on the UI thread.
	 */
	public static void createDialog(final String title, final String message, final String button, final String button2, final String button3, final int id) {
		final GameApp app = GameApp.getInstance();
		final NativeDialogManager fragment = new NativeDialogManager();
		currentDialog = fragment;

		app.runOnUiThread(new Runnable() {
			public void run() {
				// Dismissed by nativeDialogDismissAll before it could be shown.
				if (fragment.dismissed) {
					return;
				}

				fragment.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Dialog);

				// The content travels in the arguments so onCreateDialog can build the dialog from
				// them.
				Bundle arguments = new Bundle();
				arguments.putString("title", title);
				arguments.putString("message", message);
				arguments.putString("button", button);
				arguments.putString("button2", button2);
				arguments.putString("button3", button3);
				arguments.putInt("id", id);
				fragment.setArguments(arguments);

				// Not cancelable, so back presses and outside taps do not close it.
				fragment.setCancelable(false);
				FragmentManager manager = app.getFragmentManager();
				try {
					fragment.show(manager, VISIBLE_NATIVE_DIALOG_TAG);
				} catch (Exception e) {
					// Nulled if show() throws, so the next ShowDialog creates a dialog instead of
					// queueing behind one that never appeared.
					currentDialog = null;
					GameApp.debuggerException(e);
				}
			}
		});
	}

	@SuppressWarnings("unused")
	public static boolean isDialogVisible() {
		return currentDialog != null;
	}

	@SuppressWarnings("unused")
	public static void nativeDialogDismissAll() {
		pendingDialogs.clear();
		NativeDialogManager existingDialog = currentDialog;
		currentDialog = null;

		if(existingDialog != null) {
			existingDialog.safeDismiss();
		}

		doDialogDismiss = false;

		GameApp.getInstance().getView();
	}

	@SuppressWarnings("unused")
	public static synchronized int ShowDialog(String title, String message, String button, String button2, String button3) {
		NativeDialogManager.idCounter += 1;
		int id = NativeDialogManager.idCounter;

		if (NativeDialogManager.currentDialog == null) {
			createDialog(title, message, button, button2, button3, id);
		} else {
			PendingDialog pendingDialog = new PendingDialog();
			pendingDialog.title = title;
			pendingDialog.message = message;
			pendingDialog.button = button;
			pendingDialog.button2 = button2;
			pendingDialog.button3 = button3;
			pendingDialog.id = id;
			NativeDialogManager.pendingDialogs.add(pendingDialog);
		}

		return id;
	}

	@SuppressWarnings("unused")
	public static void ShowPostDialog(String body, String chooserTitle) {
		Context context = GameApp.getInstance();
		try {
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			context.startActivity(Intent.createChooser(intent, chooserTitle));
		} catch(ActivityNotFoundException e) {
			GameApp.debuggerException(e);
		}
	}

	@SuppressWarnings("unused")
	public static void ShowPostURLDialog(String url, String chooserTitle, String text) {
		Context context = GameApp.getInstance();
		try {
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.putExtra(Intent.EXTRA_SUBJECT, url);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			context.startActivity(Intent.createChooser(intent, chooserTitle));
		} catch(ActivityNotFoundException e) {
			GameApp.debuggerException(e);
		}
	}

	@SuppressWarnings("unused")
	public static void ShowShareFilesDialog(String chooserTitle, String[] names) {
		Context context = GameApp.getInstance();

		ArrayList<Uri> uris = new ArrayList<Uri>(names.length);
		for (String name : names) {
			Uri uri = FileProvider.getUriForFile(
					context,
					context.getPackageName() + ".nativesharing.fileprovider",
					new File(name)
			);
			uris.add(uri);
		}

		Intent sendIntent=new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("*/*");
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Lets the receiving app read the content URIs without file permissions of its own.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		context.startActivity(Intent.createChooser(sendIntent, chooserTitle));
	}

	/**
	 * Dismisses this fragment and clears the pending report flag.
	 */
	public void startupDismiss() {
		safeDismiss();
		doDialogDismiss = false;
	}

	/**
	 * Marks the fragment first, so a pending UI-thread setup is skipped and the resulting
	 * onDismiss produces no report; exceptions from dismiss() go to the debugger hook.
	 */
	public final void safeDismiss() {
		dismissed = true;
		try {
			this.dismiss();
		} catch (Exception e) {
			GameApp.debuggerException(e);
		}
	}

	/**
	 * Reports each dialog close at most once: a button click calls here with its button number,
	 * and the onDismiss that follows returns at the dismissed check.
	 */
	public final void dialogDismissed(final int id, final int buttonId) {
		if (dismissed) {
			return;
		}
		dismissed = true;
		// Under the lock ShowDialog holds, so a request cannot slip in between the dismissal and
		// the next queued dialog.
		synchronized (NativeDialogManager.class) {
			currentDialog = null;
			final Context app = GameApp.getInstance();
			if(!pendingDialogs.isEmpty()) {
				PendingDialog pendingDialog = (PendingDialog) pendingDialogs.remove(0);
				createDialog(pendingDialog.title, pendingDialog.message, pendingDialog.button, pendingDialog.button2, pendingDialog.button3, pendingDialog.id);
			} else {
				// Only when no dialog is queued is the Wi-Fi manager asked to reconnect.
				WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					try {
						wm.reconnect();
					} catch (Exception e) {
						// reconnect failures are ignored
					}
				}
			}
		}
        // Set outside the lock, after the next queued dialog has already been requested.
        NativeDialogManager.doDialogDismiss = true;
        NativeDialogManager.dismissedDialogID = id;
        NativeDialogManager.dismissedButtonID = buttonId;
		GameApp.dialogDismissed(id, buttonId);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
        GameApp.getInstance().setSystemUiVisibility();
		dialogDismissed(id, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		final GameApp app = GameApp.getInstance();
		if (app == null) {
			return null;
		}

		final NativeDialogManager _this = this;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// neutral -> 0, positive -> 1, negative -> 2
				int id = 0;
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					id = 1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					id = 2;
					break;
				}

				_this.dialogDismissed(_this.id, id);
			}
		};

		String title = getArguments().getString("title");
		String button = getArguments().getString("button");
		String button2 = getArguments().getString("button2");
		String button3 = getArguments().getString("button3");
		String message = getArguments().getString("message");
		this.id = getArguments().getInt("id");

		AlertDialog.Builder builder = new AlertDialog.Builder(app, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		// button is always added as the neutral button, while button2 and button3 are added only
		// when non-empty, so a one-button dialog can only report 0.
		builder.setTitle(title).setMessage(message).setNeutralButton(button, dialogListener);
		if (!button2.isEmpty()) {
			builder.setPositiveButton(button2, dialogListener);
		}
		if (!button3.isEmpty()) {
			builder.setNegativeButton(button3, dialogListener);
		}

		return builder.create();
	}
}
