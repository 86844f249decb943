/*
 * Shows a member's photos in a RecyclerView, one cell per Photo in the caller's list, with a
 * rounded image, an approval badge and a main-photo marker. onCreateViewHolder picks the cell
 * layout from getItemViewType, onBindViewHolder fills it from mDataset, and onViewRecycled cancels
 * any image load a reused cell still has pending. Taps go to the Delegate set through
 * setDelegateListener; cells bound while no Delegate is set get no click handler. mContext and
 * mDataset are set by the two-argument constructor, and binding reads resources, colours and the
 * dp conversion from mContext.
 */
package com.galtetia.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Photo;
import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class MemberPhotoAdapter extends RecyclerView.Adapter<MemberPhotoAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Holds the caller's own list rather than a copy, so changes the caller makes to that list
     * show up here and need the usual notify calls.
     */
    public ArrayList<Photo> mDataset = new ArrayList<>();
    private MemberPhotoAdapter.Delegate mDelegate;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MemberPhotoAdapter(Context context, ArrayList<Photo> dataset) {
        mContext = context;
        mDataset = dataset;
    }
    public MemberPhotoAdapter(){};

    public void setDelegateListener(MemberPhotoAdapter.Delegate delegate) {
        mDelegate = delegate;
    }

    public static interface Delegate {
        /**
         * Receives the tapped view and the adapter position of the photo cell.
         */
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout mLayoutPhoto;
        private final Context context;
        public ImageView mImageViewPhoto,mImageMainPhoto;
        public TextView mTVApprovalStatus;
        public View mVOverlay;
        public ViewHolder(View view) {
            super(view);
            context = itemView.getContext();
            mLayoutPhoto = view.findViewById(R.id.photoLayout);
            mImageViewPhoto = view.findViewById(R.id.item_member_photo);
            mTVApprovalStatus = view.findViewById(R.id.tvApprovalStatus);
            mImageMainPhoto = view.findViewById(R.id.ivMainPhoto);
            mVOverlay = view.findViewById(R.id.ivUnapproveOverlay);
        }
    }

    /**
     * Cell for the empty-list message. As a subclass it also runs the photo-cell lookups, which
     * give null for any id its layout lacks.
     */
    public static class EmptyViewHolder extends ViewHolder {

        private final Context context;
        public TextView mTVEmpty;

        public EmptyViewHolder(View view) {
            super(view);
            context = itemView.getContext();
            mTVEmpty = view.findViewById(R.id.tvEmpty);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder vh=null;
        // Any view type other than VIEW_ITEM gets the empty-message cell.
        if(viewType == VIEW_ITEM){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_grid_member_photo, parent, false);
            vh = new ViewHolder(v);
        }else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            vh = new EmptyViewHolder(v);
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns VIEW_EMPTY only when the list is empty, so every position of a non-empty list is
        // a photo cell.
        if(mDataset.size() == 0) return VIEW_EMPTY;
        return VIEW_ITEM;
    }


    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {

        if(vh instanceof MemberPhotoAdapter.EmptyViewHolder){
            MemberPhotoAdapter.EmptyViewHolder eVH = (MemberPhotoAdapter.EmptyViewHolder) vh;
            eVH.mTVEmpty.setText(eVH.context.getResources().getString(R.string.no_photo_msg));
        }
        else{
            //Bind values to view here
            final ViewHolder holder = vh;

            // Both cache policies are off, so every bind fetches the photo again. The context tag
            // lets these loads be paused or cancelled as a group, and the 25 dp corner radius is
            // converted to pixels for the current screen.
            Picasso.with(vh.context)
                    .load(AppGlobal.getPhotoUrl(mDataset.get(position).mPhotoURL))
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .placeholder(R.drawable.empty_photo)
                    .error(R.drawable.empty_photo)
                    .tag(vh.context)
                    .transform(new RoundedCornersTransformation(GeneralHelper.convertDp2Px(mContext,25.0),0))
                    .into(holder.mImageViewPhoto);

            // Badge rules: null, or any value other than "0" or "", hides the badge; "0" shows the
            // rejected label; an empty string shows the waiting-for-approval label. Each branch
            // sets visibility because cells are reused and would otherwise keep the previous
            // photo's badge.
            if(mDataset.get(position).mApprovalStatus != null ){
                holder.mTVApprovalStatus.setVisibility(View.VISIBLE);
                if (mDataset.get(position).mApprovalStatus.equals("0")) {
                    holder.mTVApprovalStatus.setText(mContext.getResources().getString(R.string.photo_rejected));
                    holder.mTVApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext,R.color.badge_bg));
                }else  if (mDataset.get(position).mApprovalStatus.isEmpty()) {
                    holder.mTVApprovalStatus.setText(mContext.getResources().getString(R.string.photo_waiting_for_approval));
                    holder.mTVApprovalStatus.setBackgroundColor(ContextCompat.getColor(mContext,R.color.colorAccent));
                }else{
                    holder.mTVApprovalStatus.setVisibility(View.GONE);
                }
            }else{
                holder.mTVApprovalStatus.setVisibility(View.GONE);
            }

            // Both branches set visibility for the same reuse reason.
            if(mDataset.get(position).mMainPhoto){
                holder.mImageMainPhoto.setVisibility(View.VISIBLE);
            }
            else{
                holder.mImageMainPhoto.setVisibility(View.GONE);
            }

            if(mDelegate != null){
                holder.mLayoutPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position at tap time, so a cell that moved after binding
                        // reports where it is now rather than the position captured when it was
                        // bound.
                        int position = holder.getLayoutPosition();
                        mDelegate.onItemClick(view, position);
                    }
                });
            }
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder){
        // Stops a pending load so it cannot finish into the image view after the cell has been
        // reused for another photo. Holders without the photo view are skipped.
        if (holder.mImageViewPhoto != null) {
            Picasso.with(mContext).cancelRequest(holder.mImageViewPhoto);
        }
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
