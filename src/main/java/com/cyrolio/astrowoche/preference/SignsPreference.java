package com.cyrolio.astrowoche.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.adapter.SignSpinnerAdapter;
import com.cyrolio.astrowoche.model.Sign;
import com.cyrolio.astrowoche.util.AstrowocheUtils;

/**
 * A ListPreference whose dialog lists the signs as radio rows. The chosen sign is saved through
 * AstrowocheUtils.saveUserSign, and change listeners receive the position as an Integer.
 */
public class SignsPreference extends ListPreference {
    private static final String TAG = SignsPreference.class.getName();

    private SignPreferencesAdapter adapter;

    public SignsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignsPreference(Context context) {
        super(context);
        init();
    }

    @Override
    protected void showDialog(Bundle bundle) {
        super.showDialog(bundle);
        // super.showDialog builds the dialog through onPrepareDialogBuilder, so adapter is set by
        // this point. The dialog is handed over afterwards so a row click can close it.
        adapter.setDialog(getDialog());
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final Context context = getContext();
        final int index = AstrowocheUtils.getPersistenceUserSignPosition(context, true);
        adapter = new SignPreferencesAdapter(context, index, new OnChangeListener() {

            @Override
            public void onUserSignChanged(int position) {
                AstrowocheUtils.saveUserSign(context, position);
                callChangeListener(position);
            }
        });

        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    private void init() {
        // Entries and entry values are both the sign names.
        String[] entries = Sign.getSignNames(getContext());

        setEntries(entries);
        setEntryValues(entries);
    }

    private static class SignPreferencesAdapter extends SignSpinnerAdapter {
        private int index;
        private RadioButton activeRb;
        private Dialog dialog;
        private OnChangeListener onChangeListener;

        SignPreferencesAdapter(Context context, int index, OnChangeListener onChangeListener) {
            super(context);
            this.index = index;
            this.onChangeListener = onChangeListener;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The row's own click listener takes the click, so the builder's list listener is not
            // what saves the choice.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewPosition((RadioButton) v.findViewById(R.id.checkbox), position);
                    onChangeListener.onUserSignChanged(position);

                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
            RadioButton rb = (RadioButton) v.findViewById(R.id.checkbox);

            // Rows are recycled, so the stored position is re-checked whenever its row is drawn.
            if (position == index) {
                setNewPosition(rb, position);
            }

            // The radio button must not take clicks itself, so every click reaches the row
            // listener.
            rb.setClickable(false);
            return v;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected int getViewRes() {
            return R.layout.sign_list_preferences_item;
        }

        /**
         * Keeps exactly one button checked. index is updated so that redrawn rows still show the
         * current choice.
         */
        private void setNewPosition(RadioButton rb, int position) {
            if (activeRb != null) {
                activeRb.setChecked(false);
            }
            rb.setChecked(true);
            activeRb = rb;
            index = position;
        }
    }

    private interface OnChangeListener {
        void onUserSignChanged(int position);
    }
}
