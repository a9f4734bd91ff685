/*
 * Shows the app's credits text and handles four taps. Two of them open a subtitle provider's site
 * in whatever app takes a view intent, and two start a mail with a preset subject through a
 * chooser. Views are bound only after the layout is set, so the credits field is usable from that
 * point on.
 */
package com.talrotec.android.subloader.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.data.subtitles.sources.SubsceneApi;

/**
 * Credits, links to the subtitle providers, and mails to help translate or to contact us.
 */
public class AboutActivity extends BaseActivity {

    private static final String OPENSUBTITLES_SITE = "http://www.opensubtitles.org";

    @BindView(R.id.credits)
    TextView credits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Binding must follow setContentView because it looks the annotated views up in the
        // inflated layout; without that order, credits would still be null here.
        ButterKnife.bind(this);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow is shown only when the theme provides an action bar; without one, the
            // call is skipped rather than failing.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        credits.setText(R.string.about_credits);
    }

    @OnClick(R.id.about_subtitle_providers_os)
    public void onOsClicked() {
        openSite(OPENSUBTITLES_SITE);
    }

    @OnClick(R.id.about_subtitle_providers_sc)
    public void onScClicked() {
        // The provider's address is reused from its API class, so the screen and the API always
        // point at the same site.
        openSite(SubsceneApi.ENDPOINT);
    }

    @OnClick(R.id.about_translators_help)
    public void onHelpUsTranslateClicked() {
        writeMail(R.string.about_translators_help_subject);
    }

    @OnClick(R.id.about_contact_us_btn)
    public void onContactUsClicked() {
        writeMail(R.string.about_contact_us_subject);
    }

    private void openSite(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a mail to write with its subject set; the user picks the mail app and the recipient.
     */
    private void writeMail(int subjectResId) {
        // A mailto URI with nothing after the scheme makes ACTION_SENDTO match mail apps only.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(subjectResId));
        // The subject text also serves as the chooser's title.
        startActivity(Intent.createChooser(intent, getString(subjectResId)));
    }
}
