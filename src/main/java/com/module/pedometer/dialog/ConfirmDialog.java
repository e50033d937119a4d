/*
 * Builds an alert dialog inside a DialogFragment from title, message and button resource ids that
 * newInstance stores in the argument bundle, then forwards button clicks and cancellation to
 * listeners set on the fragment. The fragment registers itself as the click handler for both
 * buttons, so one click listener sees both, told apart by the `which` code. The listeners are
 * plain fields and not part of the bundle, so a fragment recreated by the fragment manager has
 * null listeners until the caller sets them again.
 */
package com.module.pedometer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.galbenix.pedometer.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener listener;
    private DialogInterface.OnCancelListener cancelListener;

    // Pass 0 for any resource id to leave that part out, because onCreateDialog skips every zero
    // id; the bundle keys written here must match the ones read there.
    public static ConfirmDialog newInstance(
            int titleResId,
            int messageResId,
            int positiveButtonResId,
            int negativeButtonResId,
            boolean cancelable) {
        ConfirmDialog dialog = new ConfirmDialog();

        Bundle arguments = new Bundle();
        arguments.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        arguments.putInt("BUNDLE_MESSAGE_RES_ID", messageResId);
        arguments.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveButtonResId);
        arguments.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeButtonResId);
        arguments.putBoolean("BUNDLE_CANCELABLE", cancelable);
        dialog.setArguments(arguments);
        return dialog;
    }

    // Runs the framework's cancel handling first, then the optional listener; cancellation by back
    // press or outside touch is only possible when the dialog was built cancelable.
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    // Both buttons land here, with which set to DialogInterface.BUTTON_POSITIVE or
    // BUTTON_NEGATIVE; with no listener the click only closes the dialog, as AlertDialog buttons
    // always do.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing key falls back to 0, so that part is omitted, and a missing cancelable flag
        // falls back to true.
        Bundle arguments = getArguments();
        int titleResId = arguments.getInt("BUNDLE_TITLE_RES_ID", 0);
        int messageResId = arguments.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int positiveButtonResId = arguments.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeButtonResId = arguments.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        boolean isCancelable = arguments.getBoolean("BUNDLE_CANCELABLE", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        if (positiveButtonResId != 0) {
            builder.setPositiveButton(positiveButtonResId, this);
        }
        if (negativeButtonResId != 0) {
            builder.setNegativeButton(negativeButtonResId, this);
        }
        builder.setCancelable(isCancelable);
        // The fragment applies its own flag to the dialog, so it has to carry the same value.
        setCancelable(isCancelable);
        return builder.create();
    }

    // Call after newInstance and before the user can click; passing null stops forwarding without
    // affecting the buttons.
    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

}
