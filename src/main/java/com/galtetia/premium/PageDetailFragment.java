/*
 * Shows one of four fixed slider images in a page fragment, picked by a page number from 0 to 3,
 * and passes taps on to the hosting activity when it is a click listener. The page number is read
 * back from the arguments each time the view is created, and every Picasso load is tagged with the
 * ImageView so it can be cancelled.
 */
package com.galtetia.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

public class PageDetailFragment extends Fragment
{
    /**
     * The page number is also kept in the arguments, so a fragment re-created by the system still
     * shows its image.
     */
    public int mPageNumber = -1;

    public static PageDetailFragment newInstance(int pageNumber)
    {
        PageDetailFragment pageFragment = new PageDetailFragment();
        pageFragment.mPageNumber = pageNumber;
        Bundle args = new Bundle();
        args.putInt("pageNumber", pageNumber);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    private ImageView mImageView;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(R.layout.image_detail_fragment, container, false);

        if (getArguments() != null) {
            mPageNumber = getArguments().getInt("pageNumber", mPageNumber);
        }
        int imageResId = 0;
        // Any page number outside 0 to 3, including the default of -1, leaves imageResId at 0, so
        // no image is loaded.
        switch (mPageNumber) {
            case 0:
                imageResId = R.drawable.slider1;
                break;
            case 1:
                imageResId = R.drawable.slider2;
                break;
            case 2:
                imageResId = R.drawable.slider3;
                break;
            case 3:
                imageResId = R.drawable.slider4;
                break;
        }

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);
        // A tap on the slide goes to the landing's onClick, which toggles low profile.
        if (getActivity() instanceof View.OnClickListener) {
            mImageView.setOnClickListener((View.OnClickListener) getActivity());
        }
        if (imageResId > 0) {
            // Cancelling by the view's tag first drops any earlier load that still targets this
            // ImageView.
            Picasso.with(getContext()).cancelTag(mImageView);
            Picasso.with(getContext()).load(imageResId).tag(mImageView). into(mImageView);
        }

        return rootView;
    }

    /**
     * Stops any pending Picasso load tagged with this page's image view.
     */
    public void cancelLoadImage() {
        Picasso.with(getContext()).cancelTag(mImageView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the drawable drops the image the view still holds when the fragment is
        // destroyed.
        if (mImageView != null) {
            mImageView.setImageDrawable(null);
        }
    }
}
