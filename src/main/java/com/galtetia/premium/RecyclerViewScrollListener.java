/*
 * Turns RecyclerView scroll events into paging and image-preload requests that subclasses handle.
 * onScrolled caches the first visible position, the visible child count and the item count. When
 * the end comes within the threshold it asks for the next page through onLoadMore, and the loading
 * flag then blocks further requests until setLoaded is called. When scrolling stops, the cached
 * values give one index range before and one after the visible window, which are passed to
 * onPreloadLoadMore. The layout manager must be a LinearLayoutManager.
 */
package com.galtetia.premium;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

// Use OnScrollListener to handle pagination
public abstract class RecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Static, so changing it affects every instance.
     */
    public static int preloadImageSize = 30;
    public static final Object TAG = new Object();

    /**
     * Passed unchanged to each onLoadMore call; callers set it.
     */
    public String firstShowTime;

    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    /**
     * Starts true, so no page is requested until the owner calls setLoaded at least once.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    public boolean isLastPage = false;

    private static Picasso sPicasso = null;

    public RecyclerViewScrollListener(Context activityContext) {
        // A single Picasso instance is made from the application context and shared by all
        // instances.
        if (sPicasso == null) {
            sPicasso = Picasso.with(activityContext.getApplicationContext());
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int cacheStartPos, cacheEndPos, cacheStartPos1, cacheEndPos1;

        // Ranges are computed only when scrolling stops, using the values cached by the last
        // onScrolled; before any scroll these are all zero.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Half the preload size goes before the window, and 30 / 2 is 15. For example, first 8
            // gives a start clamped from -7 to 0 and an end of 7. When first is 0, both ends clamp
            // to 0.
            cacheStartPos = firstVisibleItem - preloadImageSize / 2;

            if (cacheStartPos < 0) {
                cacheStartPos = 0;
            }

            cacheEndPos = firstVisibleItem - 1;

            if (cacheEndPos < 0) {
                cacheEndPos = 0;
            }

            // Rows unused before the window go to the range after it. With 5..19, mod is 16, so
            // the range runs from first+visible for 16 rows, clamped to the last index. An empty
            // list yields -1 for both ends.
            int mod = preloadImageSize - (cacheEndPos - cacheStartPos);

            cacheStartPos1 = firstVisibleItem + visibleItemCount;
            cacheEndPos1 = cacheStartPos1 + mod;

            if (cacheStartPos1 >= totalItemCount) {
                cacheStartPos1 = totalItemCount - 1;
            }

            if (cacheEndPos1 >= totalItemCount) {
                cacheEndPos1 = totalItemCount - 1;
            }

            // Preload Image
            onPreloadLoadMore(cacheStartPos, cacheEndPos, cacheStartPos1, cacheEndPos1);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // Using Loading method
        onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && !isLastPage) {
            // Fires when the rows left below the window are within visibleThreshold. For example,
            // with 50 items, 10 visible and first 35, 40 <= 40, so page currentPage+1 is
            // requested.
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // End has been reached
                onLoadMore(currentPage + 1, firstShowTime);
                // Set after the request so that later scroll events do not ask for the same page
                // again.
                loading = true;

                Log.i("Yaeye!", "end called");
            }
        }
    }

    /**
     * Resets only the page count; loading and isLastPage keep their values.
     */
    public void setReset() {
        currentPage = 0;
    }

    public boolean isNothingLoaded() {
        return (currentPage == 0);
    }

    public void setLoaded() {
        setLoaded(true);
    }

    /**
     * Clears the loading flag. Passing false allows a new request without advancing the page, so
     * the same page number is asked for again.
     */
    public void setLoaded(boolean bAddPage) {
        loading = false;

        if (bAddPage) {
            currentPage++;
        }
    }

    public abstract void onLoadMore(int page, String firstShowTime);

    public abstract void onPreloadLoadMore(int cacheStartPos, int cacheEndPos, int cacheStartPos1, int cacheEndPos1);
}
