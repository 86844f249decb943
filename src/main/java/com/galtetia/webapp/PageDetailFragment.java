/*
 * Shows one full-size slider image chosen by a page number, loading it through Picasso into the
 * layout's ImageView. newInstance stores the number both in the field and in the arguments bundle,
 * and onCreateView reads it back from the bundle before choosing the drawable. Each load is tagged
 * with the ImageView, so cancelLoadImage can cancel an unfinished load, and onDestroy clears the
 * drawable.
 */
package com.galtetia.webapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.R;

public class PageDetailFragment extends Fragment {

    private static final String ARG_PAGE_NUMBER = "pageNumber";

    /**
     * Starts at -1, which matches no image case; it stays -1 only if no number was set and no
     * argument was stored.
     */
    public int mPageNumber = -1;

    private ImageView mImageView;

    public static PageDetailFragment newInstance(int pageNumber) {
        PageDetailFragment fragment = new PageDetailFragment();
        // The page number is also kept in the arguments bundle, so an instance the system
        // re-creates still knows which image to show.
        fragment.mPageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);

        // Use the page number to pick the slider image to display
        int resId = 0;

        if (getArguments() != null) {
            // The current field value is the fallback, so a missing key keeps whatever newInstance
            // set, or -1.
            mPageNumber = getArguments().getInt(ARG_PAGE_NUMBER, mPageNumber);
        }

        // Only pages 0 to 3 map to a drawable; any other value leaves resId at 0, and nothing is
        // loaded into the view.
        switch (mPageNumber) {
            case 0:
                resId = R.drawable.slider1;
                break;
            case 1:
                resId = R.drawable.slider2;
                break;
            case 2:
                resId = R.drawable.slider3;
                break;
            case 3:
                resId = R.drawable.slider4;
                break;
        }

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);

        if (resId > 0) {
            // Cancelling by the view's tag first stops an earlier load from finishing later and
            // overwriting this image.
            Picasso.with(getContext()).cancelTag(mImageView);
            Picasso.with(getContext()).load(resId).tag(mImageView).into(mImageView);
        }

        return rootView;
    }

    public void cancelLoadImage() {
        Picasso.with(getContext()).cancelTag(mImageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
    }

}
