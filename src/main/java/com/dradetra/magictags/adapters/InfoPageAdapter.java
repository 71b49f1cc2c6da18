package com.dradetra.magictags.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments; each page is the list's own instance.
 */
public class InfoPageAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public InfoPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        // The list is kept as passed, not copied, so getCount follows any later change to its
        // size.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Throws for a position outside the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
