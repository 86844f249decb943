// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem (AHBottomNavigation
// library, not served in a form that takes androidx): one tab of the bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * A tab: its title, icon and the bar colour used while it is selected in coloured mode.
 */
public class AHBottomNavigationItem {

    private final int mTitleRes;
    private final int mDrawableRes;
    private final int mColorRes;

    public AHBottomNavigationItem(@StringRes int titleRes, @DrawableRes int resource, @ColorRes int colorRes) {
        mTitleRes = titleRes;
        mDrawableRes = resource;
        mColorRes = colorRes;
    }

    String getTitle(Context context) {
        return context.getString(mTitleRes);
    }

    Drawable getDrawable(Context context) {
        return ContextCompat.getDrawable(context, mDrawableRes);
    }

    int getColor(Context context) {
        return ContextCompat.getColor(context, mColorRes);
    }
}
