/*
 * Feeds a view pager with guide pages, one fragment per drawable name in the given array, in array
 * order.
 */
package com.zalrevio.plugin.guide;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class GuideAdapter extends FragmentPagerAdapter {

    private String[] mResIds = null;

    public GuideAdapter(FragmentManager fm, String[] datas) {
        super(fm);
        this.mResIds = datas;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the array directly, so its length and getCount must stay in step.
        String resId = mResIds[position];
        GuideFragment fragment = GuideFragment.getFragment(resId);
        return fragment;
    }

    @Override
    public int getCount() {
        return mResIds.length;
    }
}
