// Stand-in for com.aurelhubert.ahbottomnavigation.AHBottomNavigation (AHBottomNavigation library:
// the served release is built on the old support library, and the app calls setShowTitle, which
// no release has): a small working bottom bar.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs, one per item, each with its icon, an optional title and a notification badge.
 * Tapping a tab selects it through setCurrentItem, which tells the listener first. In coloured
 * mode the bar takes the selected item's colour and draws icons and titles in white; otherwise the
 * bar is white and the selected tab uses the accent colour, the others the inactive colour.
 */
public class AHBottomNavigation extends FrameLayout {

    /**
     * Told before a tab becomes the current one; wasSelected is true when the tab tapped is
     * already the current one. Returning false keeps the current tab.
     */
    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int BADGE_COLOR = 0xFFF44336;

    private final ArrayList<AHBottomNavigationItem> mItems = new ArrayList<>();
    private final ArrayList<View> mItemViews = new ArrayList<>();
    private final ArrayList<String> mNotifications = new ArrayList<>();
    private final LinearLayout mRow;

    private OnTabSelectedListener mListener;
    private int mCurrentItem = 0;
    private int mAccentColor = 0xFF000000;
    private int mInactiveColor = 0xFF747474;
    private boolean mColored = false;
    private boolean mForceTitlesDisplay = false;
    private boolean mShowTitle = true;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addItems(List<AHBottomNavigationItem> items) {
        for (AHBottomNavigationItem item : items) {
            mItems.add(item);
            mNotifications.add("");
            mItemViews.add(createItemView(mItems.size() - 1, item));
        }
        updateItems();
    }

    public void setAccentColor(int color) {
        mAccentColor = color;
        updateItems();
    }

    public void setInactiveColor(int color) {
        mInactiveColor = color;
        updateItems();
    }

    public void setColored(boolean colored) {
        mColored = colored;
        updateItems();
    }

    /**
     * With more than three items and this off, only the current tab shows its title.
     */
    public void setForceTitlesDisplay(boolean forceTitlesDisplay) {
        mForceTitlesDisplay = forceTitlesDisplay;
        updateItems();
    }

    /**
     * Off: no tab shows a title, only its icon.
     */
    public void setShowTitle(boolean showTitle) {
        mShowTitle = showTitle;
        updateItems();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /**
     * useCallback false selects the tab without telling the listener.
     */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        boolean wasSelected = position == mCurrentItem;
        if (useCallback && mListener != null) {
            boolean allowed = mListener.onTabSelected(position, wasSelected);
            if (!allowed) {
                return;
            }
        }
        if (!wasSelected) {
            mCurrentItem = position;
            updateItems();
        }
    }

    /**
     * An empty title hides the badge of that tab; any other text is shown in it.
     */
    public void setNotification(String title, int itemPosition) {
        if (itemPosition < 0 || itemPosition >= mItems.size()) {
            return;
        }
        mNotifications.set(itemPosition, title == null ? "" : title);
        updateItems();
    }

    public void hideBottomNavigation(boolean withAnimation) {
        float height = getHeight() > 0 ? getHeight() : dp(56);
        if (withAnimation) {
            animate().translationY(height).setDuration(300).start();
        } else {
            setTranslationY(height);
        }
    }

    public void restoreBottomNavigation(boolean withAnimation) {
        if (withAnimation) {
            animate().translationY(0).setDuration(300).start();
        } else {
            setTranslationY(0);
        }
    }

    private View createItemView(final int position, AHBottomNavigationItem item) {
        Context context = getContext();
        FrameLayout itemView = new FrameLayout(context);
        itemView.setContentDescription(item.getTitle(context));
        itemView.setClickable(true);
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position, true);
            }
        });

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        Drawable drawable = item.getDrawable(context);
        if (drawable != null) {
            icon.setImageDrawable(drawable.mutate());
        }
        column.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = new TextView(context);
        title.setText(item.getTitle(context));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        column.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        itemView.addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(dp(8));
        badgeBackground.setColor(BADGE_COLOR);
        badge.setBackground(badgeBackground);
        badge.setVisibility(GONE);
        LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = dp(18);
        badgeParams.topMargin = dp(4);
        itemView.addView(badge, badgeParams);

        itemView.setTag(new View[]{icon, title, badge});
        mRow.addView(itemView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return itemView;
    }

    private void updateItems() {
        if (mItems.isEmpty()) {
            return;
        }
        if (mCurrentItem >= mItems.size()) {
            mCurrentItem = 0;
        }
        setBackgroundColor(mColored ? mItems.get(mCurrentItem).getColor(getContext()) : Color.WHITE);
        for (int i = 0; i < mItemViews.size(); i++) {
            View[] parts = (View[]) mItemViews.get(i).getTag();
            ImageView icon = (ImageView) parts[0];
            TextView title = (TextView) parts[1];
            TextView badge = (TextView) parts[2];
            boolean selected = i == mCurrentItem;

            int color;
            if (mColored) {
                color = selected ? Color.WHITE : Color.argb(150, 255, 255, 255);
            } else {
                color = selected ? mAccentColor : mInactiveColor;
            }
            if (icon.getDrawable() != null) {
                icon.getDrawable().setTint(color);
            }
            icon.setAlpha(selected ? 1f : 0.6f);
            title.setTextColor(color);
            title.setVisibility(mShowTitle && (mForceTitlesDisplay || mItems.size() <= 3 || selected) ? VISIBLE : GONE);
            mItemViews.get(i).setSelected(selected);

            String notification = mNotifications.get(i);
            badge.setText(notification);
            badge.setVisibility(notification.isEmpty() ? GONE : VISIBLE);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
