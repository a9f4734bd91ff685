package com.talrotec.android.subloader.view.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class ProgressDialogFragment extends DialogFragment {
    private static final String KEY_ARG_MESSAGE = "message";

    private static final String TAG = "ProgressDialogFragment";
    private static final String TAG_FRAGMENT = "loading";

    /**
     * Static, so one pending delayed show is tracked across all callers; a new delayed call
     * overwrites the previous references.
     */
    private static Handler handler;
    private static Runnable delayedRunnable;

    public ProgressDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The work whose progress it showed ends with its screen, and nothing would dismiss a
        // restored dialog, so one restored after a recreation is not shown.
        setShowsDialog(savedInstanceState == null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(KEY_ARG_MESSAGE));
        dialog.setIndeterminate(true);
        // Not cancelable: only dismissLoadingProgress closes it.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Shows a Progress dialog after 500ms so in case the actual progress is faster no dialog will be
     * shown and if the progress takes longer then a dialog will be shown
     */
    public static void showLoadingProgressWithDelay(final FragmentManager fragmentManager, final String message) {
        // The Handler binds to the calling thread's looper, so this must be called from a thread
        // with a looper, normally the main thread.
        handler = new Handler();
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                showLoadingProgress(fragmentManager, message);
            }
        };

        handler.postDelayed(delayedRunnable, 500);
    }

    public static void showLoadingProgress(FragmentManager fragmentManager, String message) {
        // Dismissing first cancels any pending delayed show and keeps at most one dialog under
        // TAG_FRAGMENT.
        dismissLoadingProgress(fragmentManager);

        ProgressDialogFragment loading = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_ARG_MESSAGE, message);
        loading.setArguments(args);
        // Added as show() adds it, but allowed after the host saved its state, as a delayed show
        // can be: the dialog then shows when the host starts again.
        fragmentManager.beginTransaction().add(loading, TAG_FRAGMENT).commitAllowingStateLoss();
    }

    public static void dismissLoadingProgress(FragmentManager fragmentManager) {
        try {
            if (handler != null) {
                handler.removeCallbacks(delayedRunnable);
                handler = null;
                delayedRunnable = null;
            }

            ProgressDialogFragment frag = (ProgressDialogFragment) fragmentManager.findFragmentByTag(TAG_FRAGMENT);
            if (frag != null) {
                frag.dismiss();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Error while dismissing loading progress", e);
        }
    }
}
