/*
 * Drives the About screen from the video list's menu. It checks that the credits text starts as
 * expected and that each of the screen's four buttons launches the right intent. The two provider
 * buttons must start view intents carrying the sites' addresses. The two mail buttons must start a
 * chooser whose wrapped intent is a mailto send with the matching subject.
 */
package com.talrotec.android.subloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.talrotec.android.subloader.stubs.Device;

import org.junit.Test;

/** The About screen. */
public class AboutTest extends AppTestBase {

    @Test
    public void showsTheCreditsAndItsFourActionsWork() throws Exception {
        FragmentActivity videos = start().get();
        clickMenu(videos, R.id.action_about);
        // The About screen is reached through the menu rather than launched directly, so the menu
        // entry is exercised too.
        FragmentActivity about = Device.follow(videos).get();

        assertTrue(Device.text(about.getWindow().getDecorView(), R.id.credits).toString()
                .startsWith("Subloader finds and downloads subtitles for your videos."));

        about.findViewById(R.id.about_subtitle_providers_os).performClick();
        Device.idle();
        // getNextStartedActivity removes the intent from the queue it reads, so each assertion
        // sees only the intent produced by its own click.
        assertEquals("http://www.opensubtitles.org", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_subtitle_providers_sc).performClick();
        Device.idle();
        assertEquals("http://subscene.com", shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.about_translators_help).performClick();
        Device.idle();
        // The mail buttons start a chooser, so the mail intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent translate = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, translate.getAction());
        assertEquals("mailto:", translate.getDataString());
        assertEquals("Subloader: help translate", translate.getStringExtra(Intent.EXTRA_SUBJECT));
        about.findViewById(R.id.about_contact_us_btn).performClick();
        Device.idle();
        Intent contact = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", contact.getDataString());
        assertEquals("Subloader: contact", contact.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
