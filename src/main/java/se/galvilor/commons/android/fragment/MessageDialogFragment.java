/*
 * Builds an AlertDialog from the message and cancelable flag stored in the fragment's arguments,
 * and passes the dialog's click, dismiss and cancel events on to listeners set on the fragment.
 * The arguments survive recreation of the fragment, but the listener fields do not. A fragment
 * rebuilt by the framework starts with null listeners until they are set again before
 * onCreateDialog runs.
 */
package se.galvilor.commons.android.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with an OK button. When a click listener is set, a Cancel button is added and
 * both buttons report to it.
 */
public class MessageDialogFragment extends DialogFragment {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_CANCELABLE = "cancelable";

	/**
	 * Both buttons share this listener, which tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private DialogInterface.OnClickListener mOnClickListener;
	private DialogInterface.OnDismissListener mOnDismissListener;
	private DialogInterface.OnCancelListener mOnCancelListener;

	public static MessageDialogFragment newInstance(String message, boolean cancelable) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_CANCELABLE, cancelable);
		fragment.setArguments(args);
		return fragment;
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mOnCancelListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read again on every creation, recreation included; with false, back presses and outside
		// touches don't close the dialog, so onCancel is not reached that way.
		setCancelable(getArguments().getBoolean(ARG_CANCELABLE));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, mOnClickListener);
		// Without a click listener only OK is shown, and it just closes the dialog.
		if (mOnClickListener != null) {
			builder.setNegativeButton(android.R.string.cancel, mOnClickListener);
		}
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The super call runs DialogFragment's own dismiss handling first; the listener is told
		// afterwards.
		super.onDismiss(dialog);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// As with dismiss, the base cancel handling runs before the listener.
		super.onCancel(dialog);
		if (mOnCancelListener != null) {
			mOnCancelListener.onCancel(dialog);
		}
	}
}
