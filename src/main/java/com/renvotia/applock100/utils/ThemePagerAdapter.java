/*
 * Supplies a ViewPager with pages that getItem builds fresh each time it is called. Position 0 is
 * a FeaturedFragment and every other position a DownloadedFragment, and each page is titled from
 * the titles array.
 */
package com.renvotia.applock100.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvotia.applock100.fragment.DownloadedFragment;
import com.renvotia.applock100.fragment.FeaturedFragment;

/**
 * The two tabs of ThemeSelectorActivity: Featured (themes not installed) and Downloaded.
 */
public class ThemePagerAdapter extends FragmentPagerAdapter {

    /**
     * The array's length sets getCount, so the tabs and titles stay in step, and any added title
     * would get a DownloadedFragment page.
     */
    private String[] titles = {"Featured", "Downloaded"};

    public ThemePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new FeaturedFragment();
        }
        return new DownloadedFragment();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
