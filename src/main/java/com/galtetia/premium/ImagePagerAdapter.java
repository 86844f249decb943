package com.galtetia.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;

/**
 * Pages of ImageBrowserActivity: one full-size photo each, loaded from the photo's URL (a relative
 * path goes through AppGlobal.getPhotoUrl) with the given placeholder and error drawables.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Photo> mPhotos;
    private int mPlaceholderImage;
    private int mErrorImage;

    public ImagePagerAdapter(FragmentManager fm, ArrayList<Photo> photos, int placeholderImage, int errorImage) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPhotos = photos;
        mPlaceholderImage = placeholderImage;
        mErrorImage = errorImage;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(mPhotos.get(position).mPhotoURL, mPlaceholderImage, mErrorImage);
    }

    @Override
    public int getCount() {
        // No list extra gives no pages.
        return mPhotos == null ? 0 : mPhotos.size();
    }

    /**
     * One page. The URL and drawables travel in the arguments so the page survives re-creation.
     */
    public static class ImageFragment extends Fragment {

        private ImageView mImageView;

        public static ImageFragment newInstance(String url, int placeholderImage, int errorImage) {
            ImageFragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putInt("placeholderImage", placeholderImage);
            args.putInt("errorImage", errorImage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.photo_fragment, container, false);
            mImageView = (ImageView) rootView.findViewById(R.id.IVMemberPhoto);

            Picasso.with(getActivity())
                    .load(AppGlobal.getPhotoUrl(getArguments().getString("url")))
                    .placeholder(getArguments().getInt("placeholderImage"))
                    .error(getArguments().getInt("errorImage"))
                    .tag(this)
                    .into(mImageView);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            Picasso.with(getActivity()).cancelTag(this);
        }
    }
}
