/*
 * Supplies one ViewPager page per SubtitleSource value, in the enum's declaration order. Each page
 * is a SubtitleListFragment for the same video and that source, titled by the source's string
 * resource. Positions index SubtitleSource.values() directly, so page count and order follow the
 * enum.
 */
package com.talrotec.android.subloader.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talrotec.android.subloader.data.subtitles.SubtitleSource;
import com.talrotec.android.subloader.model.Video;
import com.talrotec.android.subloader.view.fragment.SubtitleListFragment;

public class SubtitlesSourcePagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final Video video;

    public SubtitlesSourcePagerAdapter(Context context, FragmentManager fragmentManager, Video video) {
        super(fragmentManager);
        // Only the application context is kept, so the adapter does not hold on to the calling
        // screen just to look up title strings.
        this.context = context.getApplicationContext();
        this.video = video;
    }

    @Override
    public Fragment getItem(int position) {
        return SubtitleListFragment.newInstance(video, SubtitleSource.values()[position]);
    }

    @Override
    public int getCount() {
        return SubtitleSource.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(SubtitleSource.values()[position].getTitleResId());
    }
}
