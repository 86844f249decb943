/*
 * Lists notices in a RecyclerView. Each row shows the sender's name in colour followed by a fixed
 * title, a shortened text, the date, a round photo, and a marker until the notice is read.
 * getItemViewType chooses among three kinds of row: a single empty-message row when the list is
 * empty, a progress row for each null entry, and a notice row otherwise. getItemCount reports 1
 * for an empty list so that the empty row appears. Taps and long presses reach the
 * OnItemClickListener, and onViewRecycled cancels image loads tagged with the recycled holder.
 */
package com.galtetia.premium;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Notice;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Shared with the caller rather than copied. A null entry stands for a progress row, and
     * callers change the list and then notify.
     */
    public ArrayList<Notice> mDataset = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;

    // Provide a suitable constructor (depends on the kind of dataset)
    public NoticeAdapter(Context context, ArrayList<Notice> dataset) {
        mContext = context;
        mDataset = dataset;
    }

    public NoticeAdapter() {
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView mTVMemberName, mTVDateTime,mTVNoticeContent;
        public ImageView mIVMemberPhoto, mIVNew;
        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = itemView.getContext();

            mTVMemberName = view.findViewById(R.id.member_name);
            mTVDateTime = view.findViewById(R.id.tvDateTime);
            mTVNoticeContent = view.findViewById(R.id.notice_content);
            mIVMemberPhoto = view.findViewById(R.id.member_photo);
           mIVNew = view.findViewById(R.id.ivNew);
        }
    }


    /**
     * Row for the empty-list message. It shares the notice-row lookups, which give null for any id
     * its layout lacks.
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

    public static class ProgressViewHolder extends ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pbLoadMore);
        }
    }

    public static interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        ViewHolder vh = null;
        // Types other than VIEW_ITEM and VIEW_LOAD get the empty-message row.
        if(viewType == VIEW_ITEM){
            // create a new view
            v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_item_notice, viewGroup, false);
            // create ViewHolder
             vh = new ViewHolder(v );
        }else if (viewType == VIEW_LOAD) {
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressbar_on_load_more, viewGroup, false);
                    vh = new ProgressViewHolder(v);
            } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_empty, viewGroup, false);
            vh = new EmptyViewHolder(v);
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // The size check comes first because, with an empty list, getItemCount still reports one
        // row and get(0) would throw.
        if(mDataset.size() == 0) return VIEW_EMPTY;
        return mDataset.get(position) == null ? VIEW_LOAD: VIEW_ITEM;
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {

        if(vh instanceof NoticeAdapter.ProgressViewHolder) {
            NoticeAdapter.ProgressViewHolder pvh = (NoticeAdapter.ProgressViewHolder) vh;
            // Indeterminate, since the progress row has no amount to show.
            pvh.progressBar.setIndeterminate(true);
        }else if(vh instanceof NoticeAdapter.EmptyViewHolder){
            NoticeAdapter.EmptyViewHolder eVH = (NoticeAdapter.EmptyViewHolder) vh;
            eVH.mTVEmpty.setText(eVH.context.getResources().getString(R.string.empty_blog_msg));
        }
        else{
            final ViewHolder holder = vh;
            String Name = mDataset.get(position).mName;
            String content = mDataset.get(position).mDescription;
            String datetime = mDataset.get(position).mCreatedDate;

            // Handlers are attached only while a listener is set. The position is read at tap
            // time, so a moved row reports its current position.
            if (mOnItemClickListener != null) {
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = vh.getLayoutPosition();
                        mOnItemClickListener.onItemClick(vh.itemView, position);
                    }
                });

                vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = vh.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(vh.itemView, position);
                        // Returning false leaves the long press unconsumed, so the tap handler can
                        // also run when the finger lifts.
                        return false;
                    }
                });
            }

            String date;

            vh.mTVDateTime.setText(datetime);

            // Content that is null, empty or the literal text "null" clears the content view.
            if(content!=null && (!content.isEmpty()) && (!content.equals("null")) ) {
                // Newlines become spaces and carriage returns are dropped. Text over 25 characters
                // keeps its first 25 plus " ... ", so a 40-character notice shows 25 characters
                // followed by the marker.
                if (content.length() > 25){
                    date = content.replace("\n"," ").replace("\r","");
                    date = date.substring(0, 25) + " ... ";
                }else{
                    date = content.replace("\n"," ").replace("\r","");
                }

                vh.mTVNoticeContent.setText(date);
            } else {
                vh.mTVNoticeContent.setText("");
            }

            // Read notices hide the new marker. Both branches set visibility because rows are
            // reused.
            if(mDataset.get(position).mIsRead){
                vh.mIVNew.setVisibility(View.GONE);
            }
            else{
                vh.mIVNew.setVisibility(View.VISIBLE);
            }

            // Only the name part is coloured: for a name of "Ana" the span covers characters 0 to
            // 2, while the space and the title keep the default colour.
            Spannable wordTwo = new SpannableString(Name+" "+mContext.getResources().getString(R.string.liked_blog_title));
            wordTwo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.textColorYellow)), 0, Name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.mTVMemberName.setText(wordTwo);

            // The holder is passed along with the image view; onViewRecycled cancels requests
            // tagged with the holder.
            PicassoHelper.load(vh.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), vh.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());
        }
    }

    @Override public void onViewRecycled(NoticeAdapter.ViewHolder holder){
        // Cancels every Picasso request carrying this holder as its tag, so a slow load cannot
        // land in a reused row.
        Picasso.with(mContext).cancelTag(holder);
    }

    @Override
    public int getItemCount() {
        // One row for the empty message, which getItemViewType maps to VIEW_EMPTY.
        if(mDataset.size() == 0){
            return 1;
        }
        return  mDataset.size();
    }
}
