/*
 * Shows one member photo as a page, keeping the page number and photo URL in the fragment's
 * arguments so they come back when the system recreates the fragment. newInstance stores these
 * values, onCreate reads them, and onCreateView loads the image, but only when the host is a
 * MemberProfileActivity. reloadImage depends on mImageView, which onCreateView assigns, and
 * onDestroy cancels this page's pending load.
 */
package com.galtetia.premium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.global.AppGlobal;

public class MemberPhotoFragment extends Fragment{

    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    private String mPhotoURL;
    private ImageView mImageView;

    private int resId;

    /**
     * The "url" key written here must match the one read in onCreate.
     */
    public static MemberPhotoFragment newInstance(int page, Photo photo) {
        MemberPhotoFragment fragment = new MemberPhotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString("url", photo.mPhotoURL);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mPhotoURL = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView= inflater.inflate(R.layout.photo_fragment, container, false);
        mImageView = (ImageView) rootView.findViewById(R.id.IVMemberPhoto);

        // In any other host activity the image view stays empty.
        if(MemberProfileActivity.class.isInstance(getActivity())){
            Picasso.with(getActivity()).load(AppGlobal.getPhotoUrl(mPhotoURL)).error(R.drawable.empty_profile_photo).tag(getActivity()).into(mImageView);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must run after onCreateView, which assigns mImageView. Once a load has succeeded or fallen
     * back to the error drawable, the view has a drawable, so later calls do nothing.
     */
    public void reloadImage(){
        // Loads the photo again if none is shown yet
        if(mImageView.getDrawable()==null){
            // check type of activity
            if(MemberProfileActivity.class.isInstance(getActivity())){
                Picasso.with(getActivity()).load(AppGlobal.getPhotoUrl(mPhotoURL)).error(R.drawable.empty_profile_photo).tag(getActivity()).into(mImageView);
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels only this page's request, leaving loads started by other pages in the same
        // activity running.
        if(mImageView != null){
            Picasso.with(getActivity()).cancelRequest(mImageView);
        }
    }
}
