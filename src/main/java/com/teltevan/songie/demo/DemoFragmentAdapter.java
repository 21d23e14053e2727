/*
 * Supplies the walkthrough pages to the ViewPager: the welcome page, the check page, and a new
 * DemoFragment as the third page. Count starts at 2, and DemoActivity raises it to 3 and calls
 * notifyDataSetChanged once TTS is ready; getItem throws for any other position.
 */
package com.teltevan.songie.demo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

class DemoFragmentAdapter extends FragmentPagerAdapter {


    /**
     * Public so DemoActivity can raise it; getCount returns it directly.
     */
    public int Count = 2;
    /**
     * Created eagerly and reused, so DemoActivity can reach the check page through
     * checkTtsFragment; instantiateItem swaps in the instance the pager restored, if any.
     */
    public WelcomeFragment welcomeFragment = new WelcomeFragment();
    public CheckTtsFragment checkTtsFragment = new CheckTtsFragment();

    public DemoFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        Fragment fragment;
        if(position == 0) {
            fragment = welcomeFragment;
        } else if (position == 1) {
            fragment = checkTtsFragment;
        } else if (position == 2) {
            fragment = new DemoFragment();
        } else {
            throw new IndexOutOfBoundsException();
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment the FragmentManager already holds and calls
        // getItem only when there is none, so the object returned here can differ from the field's
        // instance.
        Object fragment = super.instantiateItem(container, position);
        if (position == 1) {
            checkTtsFragment = (CheckTtsFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return Count;
    }
}
