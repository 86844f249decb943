/*
 * Holds the paging and status state of one listing: the loaded items, current page, last-page and
 * in-request flags, and a reload timestamp that isExpireWithInterval compares with the current
 * time.
 */
package com.galtetia.premium.content;

import java.util.ArrayList;

public class DataObject {
    public ArrayList mListingData = new ArrayList();
    public String mFirstShowTime = "";

    public boolean mIsRequesting = false;

    public boolean mIsLastPage = false;
    public String mTotal = "0";
    public int mCurrentPage = 0;

    public long mReloadTime = -1L;
    public boolean mIsUsing = false;
    public int mAction = 0;
    public boolean mIsLoaded = false;
    public boolean mShowReceiveChineseMessageBox = false;
    public int mTotalNoticeNum = 0;
    public long mFirstLoadDate = -1L;

    public String mBrowseRecordResultCode = "0";
    public String mMessage = "";

    public int mRetryCount = 0;

    public String mListingType = "";

    public DataObject()
    {
        this.mListingData = new ArrayList();
        this.mFirstShowTime = "";
        this.mIsRequesting = false;
        this.mIsLastPage = false;
        this.mTotal = "0";
        this.mCurrentPage = 0;
        this.mReloadTime = -1L;
        this.mIsUsing = false;
        this.mAction = 0;
        this.mIsLoaded = false;
        this.mTotalNoticeNum = 0;
        this.mFirstLoadDate = -1L;
        this.mBrowseRecordResultCode = "0";
        this.mMessage = "";
        this.mListingType = "";
    }

    /**
     * True only when mReloadTime is set and more than second whole seconds have passed since it.
     * With second=60, a reload 90,000 ms ago gives -90 < -60, so true; one 60,500 ms ago truncates
     * to -60, so false. A reload time of 0 or -1 never expires.
     */
    public boolean isExpireWithInterval(long second)
    {
        if (this.mReloadTime <= 0L) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long duration = this.mReloadTime - currentTime;
        if (duration / 1000L < -second) {
            return true;
        }
        return false;
    }
}
