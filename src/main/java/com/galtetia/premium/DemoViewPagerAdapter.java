/*
 * Supplies a fixed set of five page fragments to a ViewPager, built once in the constructor and
 * returned by index. It records which page the pager last marked as primary so callers can reach
 * it through getCurrentFragment.
 */
package com.galtetia.premium;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class DemoViewPagerAdapter extends FragmentPagerAdapter {
    // declare member
    private ArrayList<Fragment> fragments = new ArrayList<>(); // 5 pages in ViewPager
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private BaseFragment currentFragment;

    public DemoViewPagerAdapter(FragmentManager fragmentManager) {

        super(fragmentManager);

        // add 5 pages of fragments to ViewPager
        fragments.clear();
        // Each fragment gets its own page index, and DemoFragment fills both page 1 and page 4.
        fragments.add(YesNoFragment.newInstance(0));
        fragments.add(DemoFragment.newInstance(1));
        fragments.add(ChatSelectFragment.newInstance(2));
        fragments.add(BlogFragment.newInstance(3));
        fragments.add(DemoFragment.newInstance(4));
    }

    @Override
    public Fragment getItem(int position) {

        return fragments.get(position);
    }

    @Override
    public int getCount() {

        return fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // set current fragment if it's not current fragment
        if (getCurrentFragment() != object) {

            // The cast assumes every page the pager makes primary is a BaseFragment.
            currentFragment = ((BaseFragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    // return the current fragment
    public BaseFragment getCurrentFragment() {

        return currentFragment;
    }
}
