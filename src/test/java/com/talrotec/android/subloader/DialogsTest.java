package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talrotec.android.subloader.stubs.Device;
import com.talrotec.android.subloader.view.fragment.ConfirmationDialogFragment;

import org.junit.Test;

/** The confirmation dialogs that the jobs show. */
public class DialogsTest extends AppTestBase {

    /** A fragment that keeps the results it is given. */
    public static class ResultTarget extends Fragment {
        final StringBuilder results = new StringBuilder();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.append(requestCode).append(':').append(resultCode).append('\n');
        }
    }

    @Test
    public void aConfirmationThatTakesItsDismissalAsOkReportsIt() throws Exception {
        FragmentActivity videos = start().get();
        ResultTarget target = new ResultTarget();
        videos.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

        ConfirmationDialogFragment.showDialog(target, new ConfirmationDialogFragment.Options()
                .setMessage("Sure?").setOkResultCode(7).setOkOnDismiss(true));
        Device.idle();
        shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();

        assertEquals("111:7\n", target.results.toString());
    }
}
