// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager (AHBottomNavigation
// library; the served release extends the old support ViewPager): an androidx ViewPager whose
// pages change only through the bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The bottom bar is the only way between pages, so swiping is not taken: a swipe would move the
 * pager without telling the bar or its tab listener.
 */
public class AHBottomNavigationViewPager extends ViewPager {

    public AHBottomNavigationViewPager(Context context) {
        super(context);
    }

    public AHBottomNavigationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
