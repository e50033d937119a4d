/*
 * Shows an array of strings as a single-choice alert dialog whose title, items and initially
 * checked index come from a bundle filled by newInstance and read back in onCreateDialog.
 * ChoiceAdapter inflates each row from one of two layouts and, for single choice, checks the
 * RadioButton of the row at its stored index. Row taps reach onClick, which hands them to the
 * listener from setListener or, with none set, dismisses the dialog. createAdapter is protected,
 * so a subclass can supply its own adapter.
 */
package com.module.pedometer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.co.galbenix.pedometer.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SingleChoiceDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener listener;

    // Always stores the single-choice flag as true, so dialogs made here use the radio-button row
    // layout; a selectedIdx of -1 matches no row, leaving every radio button unchecked.
    public static SingleChoiceDialog newInstance(int titleResId, String[] items, int selectedIdx) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();

        Bundle arguments = new Bundle();
        arguments.putBoolean("BUNDLE_SINGLE_CHOICE", true);
        arguments.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        arguments.putStringArray("BUNDLE_ARRAY", items);
        arguments.putInt("BUNDLE_SELECTED_INDEX", selectedIdx);
        dialog.setArguments(arguments);
        return dialog;
    }

    // Tapping a row of a single-choice list does not close an AlertDialog, so without a listener
    // the dialog is dismissed here; a listener gets which as the tapped row index and must dismiss
    // the dialog itself.
    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);

        Bundle arguments = getArguments();
        if (arguments != null) {
            int titleResId = arguments.getInt("BUNDLE_TITLE_RES_ID", 0);
            String[] items = arguments.getStringArray("BUNDLE_ARRAY");
            // Without this key the index defaults to 0, checking the first row.
            int selected = arguments.getInt("BUNDLE_SELECTED_INDEX");
            boolean isSingleChoice = arguments.getBoolean("BUNDLE_SINGLE_CHOICE", false);

            if (titleResId != 0) {
                builder.setTitle(titleResId);
            }

            // A null or empty array adds no list, leaving a dialog with at most a title.
            if (items != null && items.length > 0) {
                if (isSingleChoice) {
                    ChoiceAdapter adapter = createAdapter(getContext(), items, true);
                    // The adapter needs the index for its own radio buttons, while the builder
                    // gets it separately for the list's checked item.
                    adapter.setSelectedIndex(selected);
                    builder.setSingleChoiceItems(adapter, selected, this);
                } else {
                    builder.setSingleChoiceItems(createAdapter(getContext(), items, false), selected, this);
                }
            }
        }
        return builder.create();
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    protected ChoiceAdapter createAdapter(Context context, String[] items, boolean isSingleChoice) {
        return new ChoiceAdapter(context, items, isSingleChoice);
    }

    protected class ChoiceAdapter extends ArrayAdapter<String> {
        /**
         * Starts at 0 until setSelectedIndex is called.
         */
        private int selectedIndex;

        public ChoiceAdapter(
                @NonNull Context context,
                String[] items,
                boolean isSingleChoice) {
            // The chosen layout must contain a view with id android.R.id.text1, because
            // ArrayAdapter writes each string into it.
            super(
                    context,
                    isSingleChoice ? R.layout.dlg_item_single_choice : R.layout.dlg_item,
                    android.R.id.text1,
                    items);
        }

        void setSelectedIndex(int position) {
            this.selectedIndex = position;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The parent adapter may reuse convertView, so the checked state is set on every call,
            // both true and false; otherwise a recycled row would keep the previous check.
            View view = super.getView(position, convertView, parent);

            View v = view.findViewById(android.R.id.text1);
            // Rows whose text1 view is not a RadioButton are returned as inflated, without any
            // checked state.
            if (v instanceof RadioButton) {
                boolean isSelected = (position == selectedIndex);
                ((RadioButton) v).setChecked(isSelected);
            }
            return view;
        }
    }
}
