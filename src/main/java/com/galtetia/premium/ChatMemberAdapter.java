package com.galtetia.premium;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.plugin.AutoResizeTextView;
import com.galtetia.premium.framework.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class ChatMemberAdapter extends RecyclerView.Adapter<ChatMemberAdapter.ViewHolder> {

    private Delegate mDelegate;
    private final int VIEW_LOAD = 0;
    private final int VIEW_ITEM = 1;
    private final int VIEW_EMPTY = 2;
    public ArrayList<Member> mDataset = new ArrayList<>();
    private Context mContext;
    private String mType = "3";

    @Override
    public int getItemViewType(int position) {

        if (mDataset.size() == 0) {
            return VIEW_EMPTY;
        } else {
            return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
        }
    }

    public ChatMemberAdapter() {
    }

    public ChatMemberAdapter(Context context, ArrayList<Member> dataSet, String type) {
        mContext = context;
        this.mDataset = dataSet;
        this.mType = type;
    }

    public void setDelegateListener(Delegate listener) {
        this.mDelegate = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_chat_member, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        } else if (viewType == VIEW_LOAD) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_on_load_more, parent, false);
            ProgressViewHolder vh = new ProgressViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_empty, parent, false);
            EmptyViewHolder vh = new EmptyViewHolder(v);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder instanceof ProgressViewHolder) {
            ProgressViewHolder vh = (ProgressViewHolder) holder;
            vh.progressBar.setIndeterminate(true);
        } else if (holder instanceof EmptyViewHolder) {
            if (mDelegate != null) {
                mDelegate.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty);
            }
        } else {

            final String name = mDataset.get(position).mName;
            final String age = mDataset.get(position).mAge;
            final String latestMsgTxt = mDataset.get(position).latestMessage;
            final String latestMsgTime = mDataset.get(position).msgDateTimeText;
            final int unreadNum = mDataset.get(position).unreadEmailNum;

            if (mDelegate != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        final int position = holder.getLayoutPosition();
                        mDelegate.onItemClick(holder.itemView, position);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final int position = holder.getLayoutPosition();
                        mDelegate.onItemLongClick(holder.itemView, position);
                        return false;
                    }
                });
            }

            holder.mTVMemberName.setText(name);
            if (!latestMsgTime.isEmpty()) {
                String datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
            /* check that the date is valid */
                if (Utils.isValidDateFormat(datePattern, latestMsgTime)) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat fmtDay = new SimpleDateFormat("MM-dd");
                    SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm");
                    try {
                        // Date of the message.
                        Date curDate = fmtDate.parse(fmtDate.format(formatter.parse(latestMsgTime)));
                        // Get current date
                        Date today = fmtDate.parse(fmtDate.format(new Date()));

                        if (!today.equals(curDate)) {
                            // Get yesterday
                            Date yesterday = fmtDate.parse(fmtDate.format(new Date(new Date().getTime() - (1000 * 60 * 60 * 24))));
                            yesterday.equals(curDate);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
            String msgTxt = "";
            holder.llSticker.setVisibility(View.INVISIBLE);
            holder.llPhoto.setVisibility(View.INVISIBLE);
            holder.llMessage.setVisibility(View.INVISIBLE);

            if (latestMsgTxt.trim().endsWith("{##HideContent##}")) {
                // set show view
                holder.mIVHide.setVisibility(View.VISIBLE);
                holder.mTVMessage.setText(latestMsgTxt.replace("{##HideContent##}", ""));
                holder.mTVMessage.setEllipsize(null);
            } else {

                holder.mIVHide.setVisibility(View.GONE);
                if (mType == "4" && latestMsgTxt.isEmpty()) {
                    holder.mTVMessage.setVisibility(View.GONE);
                } else {
                    if (mDataset.get(position).messageType.equalsIgnoreCase("image")) {
                        holder.llPhoto.setVisibility(View.VISIBLE);
                        if (latestMsgTxt.startsWith("http")) {
                            msgTxt = mContext.getResources().getString(R.string.chat_msg_photo);
                            holder.tvPhotoTextMsg.setText(msgTxt);
                        } else {
                            holder.tvPhotoTextMsg.setText(latestMsgTxt);
                        }
                    } else if (mDataset.get(position).messageType.equalsIgnoreCase("sticker")) {
                        holder.llSticker.setVisibility(View.VISIBLE);
                        Picasso.with(mContext)
                                .load(latestMsgTxt)
                                .placeholder(R.drawable.ic_transparent)
                                .error(R.drawable.ic_transparent)
                                .into(holder.ivStickerMsg);
                    } else {
                        holder.llMessage.setVisibility(View.VISIBLE);
                        holder.mTVMessage.setVisibility(View.VISIBLE);
                        holder.mTVMessage.setText(latestMsgTxt);
                        holder.mTVMessage.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            }

            if(unreadNum <= 0){
                holder.mTVUnReadNum.setVisibility(View.GONE);
            }else{
                holder.mTVUnReadNum.setVisibility(View.VISIBLE);
                holder.mTVUnReadNum.setText(String.valueOf(unreadNum));
            }

            // Top message.
            holder.mTvTopMessage.setVisibility(mDataset.get(position).showAtTop.equals("1") ? View.VISIBLE : View.GONE);
            holder.mTvTopMessage.setMaxLines(1);

            // set match icon
            holder.mTvMatchIcon.setVisibility((!mDataset.get(position).mIsLiked || !mDataset.get(position).mIsLikedMe) ? View.GONE : View.VISIBLE);

            // Both like.
            holder.mIVBothLike1.setVisibility(View.GONE);
            holder.mIVBothLike2.setVisibility(View.GONE);

            // New.
            holder.mIVNew.setVisibility(mDataset.get(position).mIsbothLikeUnread ? View.VISIBLE : View.GONE);

            String strFacePhoto = mDataset.get(position).mPhoto;

            PicassoHelper.load(holder.context,
                    this,
                    AppGlobal.getPhotoUrl(strFacePhoto),
                    holder.mIVMemberPhoto,
                    R.drawable.empty_circle_photo,
                    R.drawable.empty_circle_photo,
                    new CropCircleTransformation());
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        Picasso.with(this.mContext).cancelTag(holder);
    }


    @Override
    public int getItemCount() {
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

    public interface Delegate {
        public void onItemClick(View ivAvatar, int position);

        public void onItemLongClick(View view, int position);

        public void setEmptyViewContent(View view);

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTVMemberName;
        public ImageView mIVMemberPhoto;
        public ImageView mIVTopMessage;
        public AutoResizeTextView mTvTopMessage;
        public ImageView mIVBothLike1;
        public ImageView mIVBothLike2;
        public TextView mTVDateTime;
        public TextView mTVMessage;
        public TextView mTVUnReadNum;
        public View mDividerLine;
        public View mIVNew;
        public ImageView mTvMatchIcon;
        private ImageView mIVHide;
        private LinearLayout llMessage;
        private LinearLayout llPhoto;
        private LinearLayout llSticker;
        private ImageView ivStickerMsg;
        private TextView tvPhotoTextMsg;

        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = itemView.getContext();
            mTVMemberName = (TextView) view.findViewById(R.id.member_name);
            mIVMemberPhoto = (ImageView) view.findViewById(R.id.member_photo);
            mIVTopMessage = (ImageView) view.findViewById(R.id.ivTopMessage);
            mTvTopMessage = (AutoResizeTextView) view.findViewById(R.id.tvTopMessage);
            mIVBothLike1 = (ImageView) view.findViewById(R.id.ivBothLike1);
            mIVBothLike2 = (ImageView) view.findViewById(R.id.ivBothLike2);
            mTVDateTime = (TextView) view.findViewById(R.id.tvDateTime);
            mTVMessage = (TextView) view.findViewById(R.id.tvMessage);
            mTVUnReadNum = (TextView) view.findViewById(R.id.tvUnreadNum);
            mDividerLine = (View) view.findViewById(R.id.vDivider);
            mIVHide = (ImageView) view.findViewById(R.id.ivHide);
            mTvMatchIcon = (ImageView)view.findViewById(R.id.tvMatchIcon);

            mIVNew = (ImageView) view.findViewById(R.id.ivNew);
            llMessage = (LinearLayout) view.findViewById(R.id.lyMessage);
            llPhoto = (LinearLayout) view.findViewById(R.id.llPhoto);
            llSticker = (LinearLayout) view.findViewById(R.id.llSticker);
            ivStickerMsg = (ImageView) view.findViewById(R.id.ivStickerMsg);
            tvPhotoTextMsg = (TextView) view.findViewById(R.id.tvPhotoTextMsg);
        }
    }

    public static class ProgressViewHolder extends ChatMemberAdapter.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    public static class EmptyViewHolder extends ChatMemberAdapter.ViewHolder {
        public TextView mTVEmpty;
        private final Context context;

        public EmptyViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
        }
    }

}
