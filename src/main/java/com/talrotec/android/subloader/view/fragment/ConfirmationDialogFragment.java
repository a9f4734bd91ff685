/*
 * Shows an alert dialog with an optional title, a message or a custom layout, and optional
 * positive and negative buttons, then reports a positive result to whoever asked. Options collects
 * the settings and turns them into the argument bundle, so onCreateDialog can rebuild the same
 * dialog from its arguments alone when it is recreated. A confirmed result goes through onOK to
 * the host activity when that activity implements ConfirmationDialogListener. It also goes to the
 * target fragment set by the fragment variant of showDialog, as an onActivityResult call with
 * REQUEST_CODE. With okOnDismiss set, dismissing the dialog reports the result as well.
 */
package com.talrotec.android.subloader.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A Dialog fragment presenting a dialog with two options ok/cancel. The ok option is configurable and the content
 * of the dialog can have a provided String message or a provided layout. Either a layout or a message String is used
 * (the layout is used to provide a custom view).
 */
public class ConfirmationDialogFragment extends DialogFragment {
    /**
     * This value is used both as the target request code and as the requestCode of the
     * onActivityResult call, so a target fragment can tell this dialog's result apart from others.
     */
    public static final int REQUEST_CODE = 111;

    /**
     * These are the keys of the argument bundle. Options.getBundle writes under them and
     * onCreateDialog and onDismiss read them back, so each writer and reader must use the same
     * key.
     */
    private static final String TAG_FRAGMENT = "ConfirmationDialog";
    private static final String KEY_ARG_TITLE = "title";
    private static final String KEY_ARG_MESSAGE = "message";
    private static final String KEY_ARG_OK_RESULT_CODE = "okResultCode";
    private static final String KEY_ARG_OK_RES_ID = "okResId";
    private static final String KEY_ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String KEY_ARG_ENABLE_POSITIVE_BTN = "enablePositiveBtn";
    private static final String KEY_ARG_ENABLE_NEGATIVE_BTN = "enableNegativeBtn";
    private static final String KEY_ARG_OK_ON_DISMISS = "okOnDismiss";

    /**
     * Set only when the host activity implements the listener, and cleared in onDetach so no
     * callback reaches a detached activity.
     */
    private ConfirmationDialogListener listener;

    public ConfirmationDialogFragment() {
    }

    public interface ConfirmationDialogListener {
        void onConfirmationDialogOK(int okResultCode);
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener is not an error here, because a
        // fragment-hosted dialog reports through its target fragment instead. The activity variant
        // of showDialog enforces the interface before showing anything.
        if (activity instanceof ConfirmationDialogListener) {
            this.listener = (ConfirmationDialogListener) activity;
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_ARG_TITLE);
        String message = getArguments().getString(KEY_ARG_MESSAGE);
        final int okResultCode = getArguments().getInt(KEY_ARG_OK_RESULT_CODE);
        int okResId = getArguments().getInt(KEY_ARG_OK_RES_ID);
        int layoutResId = getArguments().getInt(KEY_ARG_LAYOUT_RES_ID);
        boolean enablePositiveBtn = getArguments().getBoolean(KEY_ARG_ENABLE_POSITIVE_BTN);
        boolean enableNegativeBtn = getArguments().getBoolean(KEY_ARG_ENABLE_NEGATIVE_BTN);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Options leaves the title null unless it is set, and getBundle stores that null, so by
        // default the dialog has no title.
        if (title != null) builder.setTitle(title);

        if (enableNegativeBtn) {
            // With a null listener the button only dismisses the dialog; it reports no result
            // unless okOnDismiss is set.
            builder.setNegativeButton(android.R.string.no, null);
        }

        if (enablePositiveBtn) {
            builder.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOK(okResultCode);
                }
            });
        }

        // A message takes priority over a layout when both are given. The layout check is > 0
        // because Options defaults to -1; with neither set, the dialog has only its title and
        // buttons.
        if (message != null) {
            builder.setMessage(message);
        } else if (layoutResId > 0) {
            // There is no parent yet because the dialog is not built, so null is passed and the
            // layout params of the layout's root are not applied.
            View view = LayoutInflater.from(getActivity()).inflate(layoutResId, null);
            builder.setView(view);
        }

        return builder.create();
    }

    /**
     * DialogFragment is the dialog's own dismiss listener, so okOnDismiss is acted on here. Every
     * dismissal counts as OK then, including cancel, back press and the dismissal that follows a
     * positive click. With the positive button enabled, onOK can therefore run twice.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getArguments().getBoolean(KEY_ARG_OK_ON_DISMISS)) {
            onOK(getArguments().getInt(KEY_ARG_OK_RESULT_CODE));
        }
    }

    /**
     * The two receivers are tried independently. When a target fragment is set and its activity
     * also implements the listener, both get the result. The activity's own launch intent is
     * passed as the data of onActivityResult.
     */
    private void onOK(int okResultCode) {
        if (listener != null) {
            listener.onConfirmationDialogOK(okResultCode);
        }
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(REQUEST_CODE, okResultCode, getActivity().getIntent());
        }
    }

    /**
     * Uses the fragment's own manager, so the dialog shares the fragment's host, and registers the
     * fragment as the target so onOK can reach it.
     */
    public static void showDialog(Fragment fragment, Options options) {
        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setArguments(options.getBundle());
        dialog.setTargetFragment(fragment, REQUEST_CODE);
        dialog.show(fragment.getFragmentManager(), TAG_FRAGMENT);
    }

    public static void showDialog(AppCompatActivity activity, Options options) {
        // Fails before anything is shown, because with no target fragment the activity listener is
        // the only way a result can get out.
        if (!(activity instanceof ConfirmationDialogListener)) {
            throw new IllegalArgumentException("The activity must implement ConfirmationDialogListener");
        }

        ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
        dialog.setArguments(options.getBundle());
        dialog.show(activity.getSupportFragmentManager(), TAG_FRAGMENT);
    }

    /**
     * Builder for the dialog settings; each setter returns this so calls can be chained. By
     * default the title and message are null, no layout is set, both buttons are enabled, the
     * positive button reads android.R.string.yes and reports Activity.RESULT_OK, and dismissal
     * reports nothing.
     */
    public static class Options {
        String title;
        String message;
        int okResultCode = Activity.RESULT_OK;
        @StringRes int okResId = android.R.string.yes;
        @LayoutRes int layoutResId = -1;
        boolean enablePositiveBtn = true;
        boolean enableNegativeBtn = true;
        boolean okOnDismiss = false;

        public Options setTitle(String title) {
            this.title = title;
            return this;
        }

        public Options setMessage(String message) {
            this.message = message;
            return this;
        }

        public Options setOkResultCode(int okResultCode) {
            this.okResultCode = okResultCode;
            return this;
        }

        public Options setOkResId(int okResId) {
            this.okResId = okResId;
            return this;
        }

        public Options setLayoutResId(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Options setEnablePositiveBtn(boolean enablePositiveBtn) {
            this.enablePositiveBtn = enablePositiveBtn;
            return this;
        }

        public Options setEnableNegativeBtn(boolean enableNegativeBtn) {
            this.enableNegativeBtn = enableNegativeBtn;
            return this;
        }

        public Options setOkOnDismiss(boolean okOnDismiss) {
            this.okOnDismiss = okOnDismiss;
            return this;
        }

        /**
         * Writes every field, nulls included, so a new bundle fully describes the dialog. A null
         * message then makes onCreateDialog fall back to the layout.
         */
        public Bundle getBundle() {
            Bundle args = new Bundle();
            args.putString(KEY_ARG_TITLE, title);
            args.putString(KEY_ARG_MESSAGE, message);
            args.putInt(KEY_ARG_OK_RESULT_CODE, okResultCode);
            args.putInt(KEY_ARG_OK_RES_ID, okResId);
            args.putInt(KEY_ARG_LAYOUT_RES_ID, layoutResId);
            args.putBoolean(KEY_ARG_ENABLE_POSITIVE_BTN, enablePositiveBtn);
            args.putBoolean(KEY_ARG_ENABLE_NEGATIVE_BTN, enableNegativeBtn);
            args.putBoolean(KEY_ARG_OK_ON_DISMISS, okOnDismiss);

            return args;
        }
    }
}
