package com.galtetia.premium.content;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.galtetia.premium.RecyclerViewScrollListener;

/**
 * Image loading for the listings. A row's load is tagged with the tag the adapter passes (its
 * view holder), so the adapter can cancel it when the row is recycled. Preloads share
 * RecyclerViewScrollListener.TAG, so a new scroll window cancels the loads of the previous one.
 */
public class PicassoHelper {

    public static void load(Context context, Object tag, String url, ImageView target, int placeholderResId, int errorResId) {
        load(context, tag, url, target, placeholderResId, errorResId, null);
    }

    /**
     * An empty url shows the error image at once (Picasso refuses an empty path).
     */
    public static void load(Context context, Object tag, String url, ImageView target, int placeholderResId, int errorResId, Transformation transformation) {
        if (context == null || target == null) {
            return;
        }
        if (TextUtils.isEmpty(url) || url.trim().isEmpty()) {
            Picasso.with(context).cancelRequest(target);
            target.setImageResource(errorResId);
            return;
        }

        RequestCreator request = Picasso.with(context)
                .load(url)
                .placeholder(placeholderResId)
                .error(errorResId)
                .fit()
                .centerCrop();
        if (transformation != null) {
            request = request.transform(transformation);
        }
        if (tag != null) {
            request = request.tag(tag);
        }
        request.into(target);
    }

    /**
     * Fetches the image into Picasso's caches so the row shows it at once when it scrolls in.
     */
    public static void preloadImage(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url) || url.trim().isEmpty()) {
            return;
        }
        Picasso.with(context).load(url).tag(RecyclerViewScrollListener.TAG).fetch();
    }

    public static void cancelPreloadImage(Context context) {
        if (context == null) {
            return;
        }
        Picasso.with(context).cancelTag(RecyclerViewScrollListener.TAG);
    }
}
