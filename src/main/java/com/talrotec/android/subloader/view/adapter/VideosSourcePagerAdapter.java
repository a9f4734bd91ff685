/*
 * Supplies ViewPager pages of VideoListFragment, one per VideoSource value, each titled by its
 * source's string resource. The page count is read from user preferences on every getCount call.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page and picks up
 * a changed count.
 */
package com.talrotec.android.subloader.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talrotec.android.subloader.data.UserPrefs;
import com.talrotec.android.subloader.data.videos.VideoSource;
import com.talrotec.android.subloader.view.fragment.VideoListFragment;

public class VideosSourcePagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;

    public VideosSourcePagerAdapter(Context context, FragmentManager fragmentManager)
    {
        super(fragmentManager);
        // The application context is kept for preference and string lookups without holding the
        // calling screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public Fragment getItem(int position) {
        return VideoListFragment.newInstance(VideoSource.values()[position]);
    }

    @Override
    public int getCount() {
        int sourcesCount = VideoSource.values().length;
        // With no network shares selected, the count is one less than the number of enum values,
        // so the last VideoSource value gets no page. For example, with three values and no
        // shares, only positions 0 and 1 are requested.
        if (UserPrefs.getInstance(context).getSelectedNetworkShares().isEmpty()) {
            sourcesCount--;
        }
        return sourcesCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(VideoSource.values()[position].getTitleResId());
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as no longer present makes the pager recreate its pages after a
        // data change, instead of reusing fragments at old positions.
        return POSITION_NONE;
    }
}
