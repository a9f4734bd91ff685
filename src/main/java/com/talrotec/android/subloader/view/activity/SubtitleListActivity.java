/*
 * Shows the subtitle sources for one video as swipeable tabs. launch passes the video as a
 * Parcelable extra and starts the screen for a result. onCreate reads the video back, shows its
 * name under the toolbar title, and builds a ViewPager whose adapter receives the video and whose
 * pages TabLayout turns into tabs.
 */
package com.talrotec.android.subloader.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talrotec.android.subloader.R;
import com.talrotec.android.subloader.model.Video;
import com.talrotec.android.subloader.view.adapter.SubtitlesSourcePagerAdapter;

public class SubtitleListActivity extends BaseActivity {

    /**
     * launch uses this request code, and the caller compares it in onActivityResult.
     * RESULT_SUB_DOWNLOADED shares the value 1, but request codes and result codes are compared
     * separately.
     */
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_SUB_DOWNLOADED = 1;

    public static void launch(Activity activity, Video video) {
        final Intent intent = new Intent(activity, SubtitleListActivity.class);
        intent.putExtra(ARG_VIDEO, video);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static final String ARG_VIDEO = "video";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.view_pager)
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subtitle_list);
        ButterKnife.bind(this);
        // The video is read from the extra that launch puts under ARG_VIDEO, so any caller that
        // starts this screen another way must set the same extra.
        final Video video = getIntent().getParcelableExtra(ARG_VIDEO);
        setupActionBar(video);
        setupTabs(video);
    }

    private void setupActionBar(Video video) {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.subtitles_list_title);
            // The video's name becomes the toolbar subtitle under the fixed title.
            actionBar.setSubtitle(video.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes to the parent activity declared for this one, rather than just
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void setupTabs(Video video) {
        // The adapter receives the video, so every page can work on the same video.
        SubtitlesSourcePagerAdapter tabPagerAdapter = new SubtitlesSourcePagerAdapter(this, getSupportFragmentManager(), video);
        viewPager.setAdapter(tabPagerAdapter);
        // setupWithViewPager builds one tab per adapter page, titled from the adapter's page
        // titles, and keeps tab taps and swipes in step.
        tabLayout.setupWithViewPager(viewPager);
    }
}
