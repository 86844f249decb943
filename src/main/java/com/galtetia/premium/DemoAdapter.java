package com.galtetia.premium;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base type of the member listing adapters. DemoAdapter2 is the adapter the listings use (member
 * list, browse records, bookmarks, blog likes); error reports name the two classes apart
 * (AppGlobal.getActivityErrorCode).
 */
public abstract class DemoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
}
