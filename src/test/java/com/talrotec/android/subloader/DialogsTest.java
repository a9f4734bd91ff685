/*
 * Exercises the shared dialogs over a running videos screen. A confirmation whose dismissal counts
 * as OK must report its OK code to the fragment that asked. A progress dialog scheduled with a
 * delay must appear when the screen returns, if the delay came due while the screen was stopped.
 * ResultTarget records each result it receives as the request code, a colon and the result code,
 * one line per delivery.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talrotec.android.subloader.stubs.Device;
import com.talrotec.android.subloader.view.fragment.ConfirmationDialogFragment;
import com.talrotec.android.subloader.view.fragment.ProgressDialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The confirmation and progress dialogs that the jobs show. */
public class DialogsTest extends AppTestBase {

    /** A fragment that keeps the results it is given. */
    public static class ResultTarget extends Fragment {
        final StringBuilder results = new StringBuilder();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // One line per delivery means a duplicate or missing report changes the compared
            // string.
            results.append(requestCode).append(':').append(resultCode).append('\n');
        }
    }

    @Test
    public void aConfirmationThatTakesItsDismissalAsOkReportsIt() throws Exception {
        FragmentActivity videos = start().get();
        ResultTarget target = new ResultTarget();
        // commitNow attaches the fragment synchronously, so it can serve as the dialog's target
        // straight away.
        videos.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

        ConfirmationDialogFragment.showDialog(target, new ConfirmationDialogFragment.Options()
                .setMessage("Sure?").setOkResultCode(7).setOkOnDismiss(true));
        Device.idle();
        // The negative button dismisses the dialog; with okOnDismiss set, the target must still
        // receive the OK code.
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();

        // The line reads request code 111, then result 7, the OK code set above, even though the
        // negative button was pressed.
        assertEquals("111:7\n", target.results.toString());
    }

    @Test
    public void aDelayedProgressDueWhileTheScreenIsAwayShowsWhenItComesBack() throws Exception {
        ActivityController<FragmentActivity> videos = start();
        ProgressDialogFragment.showLoadingProgressWithDelay(videos.get().getSupportFragmentManager(), "Loading");

        // Saving state before stopping puts the fragment manager where it can no longer commit
        // transactions, and that is when the delay runs out.
        videos.pause().saveInstanceState(new Bundle()).stop();
        // Moves main-looper time forward by 500 ms while the screen is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        videos.restart().resume();
        Device.idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
