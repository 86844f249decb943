package com.galtetia.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.Blog;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.ViewHolder>{

    public ArrayList<Blog> mDataset = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    private Delegate mDelegate;

    private final int VIEW_LOAD=0,VIEW_ITEM=1, VIEW_EMPTY=2;

    public BlogAdapter() {
    }

    /**
     * The list is kept by reference, not copied, so the caller's changes show up here once the
     * adapter is notified. mContext is only set by this constructor, and binding an item row needs
     * it for drawables and strings.
     */
    public BlogAdapter(Context context, ArrayList<Blog> blogArrayList) {
        mContext = context;
        mDataset = blogArrayList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;

        public TextView mTVMemberName;
        public TextView mTVMemberAge;
        public TextView mTVBlogContent;
        public TextView mTVLikeNum;
        private TextView mTVMore;
        public TextView mTVMoreBlog;

        public AppCompatImageButton mIBMore;
        public ImageButton mIBtnLike;
        public ImageView mIVMemberPhoto;

        /**
         * Subclasses call this too. findViewById returns null for ids their layouts lack, so the
         * item fields are only usable in the item branch.
         */
        public ViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();

            mTVMemberName = (TextView) itemView.findViewById(R.id.member_name);
            mTVMemberAge = (TextView) itemView.findViewById(R.id.member_age);
            mTVBlogContent = (TextView) itemView.findViewById(R.id.blog_content);
            mTVLikeNum = (TextView) itemView.findViewById(R.id.like_number);
            mTVMore = itemView.findViewById(R.id.tvViewMore);
            mIBMore = (AppCompatImageButton) itemView.findViewById(R.id.btn_More);
            mIBtnLike = (ImageButton) itemView.findViewById(R.id.ibtn_like);
            mIVMemberPhoto = itemView.findViewById(R.id.member_photo);
        }
    }

    public static class EmptyViewHolder extends ViewHolder {

        private final Context context;
        public TextView mTVEmpty;

        public EmptyViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();

            mTVEmpty = itemView.findViewById(R.id.tvEmpty);
        }
    }

    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;
        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    public void setDelegateListener(Delegate delegate){
        mDelegate = delegate;
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_blog, parent, false);
            return new ViewHolder(v);
        } else if (viewType == VIEW_LOAD) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
            return new EmptyViewHolder(v);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check must come first: with an empty list getItemCount still reports one row,
        // and calling get(0) on an empty list would throw. A null entry in mDataset marks the
        // load-more row.
        if(mDataset.size() == 0){
            return VIEW_EMPTY;
        }
        return mDataset.get(position) == null ? VIEW_LOAD : VIEW_ITEM;
    }

    @Override
    public int getItemCount() {
        // An empty list still yields one row so that the empty-message view is shown instead of a
        // blank list.
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // ProgressViewHolder and EmptyViewHolder both extend ViewHolder, so they must be tested
        // before the final branch, which assumes a non-null Blog at this position.
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).mTVEmpty.setText(((EmptyViewHolder) holder).context.getResources().getString(R.string.empty_blog_msg));
        } else {
            String mMemberName = mDataset.get(position).mName;
            String mMemberAge = mDataset.get(position).mAge;
            String mBlogContent = mDataset.get(position).mBlogContent;
            String mLikeNumber = mDataset.get(position).mLikeNum;

            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is taken when the click happens, because the position
                        // captured at bind time can be stale after inserts or removals.
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                        // Returning false leaves the long-press unconsumed.
                        return false;
                    }
                });
            }
            holder.mTVMemberName.setText(mMemberName);
            // The separator is shown only when both name and age are present; null, blank or the
            // literal "null" counts as missing. For example, name "Ann" and age "25" give ",  25"
            // next to "Ann".
            String comma = (mMemberName == null || mMemberName.trim().isEmpty() || mMemberName.equals("null") || mMemberAge == null || mMemberAge.trim().isEmpty() || mMemberAge.equals("null")) ? "" : ",  ";
            holder.mTVMemberAge.setText((mMemberAge == null || mMemberAge.equals("null")) ? "" : comma + mMemberAge);
            holder.mTVLikeNum.setText(mLikeNumber);
            // Only the blog's owner can open the list of likers, and only when the count is not
            // "0". mLikeNumber must not be null here because trim() is called on it.
            if (AppGlobal.mMember().mPkey.equals(mDataset.get(position).mUserPKey) && !mLikeNumber.trim().equals("0")) {
                holder.mTVLikeNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), BlogLikeMemberListActivity.class);
                        intent.putExtra("blogPkey", mDataset.get(position).mPkey);
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                // Holders are recycled, so the listener is cleared explicitly. Otherwise a row
                // could keep the owner's listener from an earlier binding.
                holder.mTVLikeNum.setOnClickListener(null);
            }
            if (mBlogContent != null && !mBlogContent.isEmpty() && !mBlogContent.equals("null")) {
                holder.mTVBlogContent.setText(mBlogContent);
            } else {
                holder.mTVBlogContent.setText("");
            }

            // Once liked, the button stays disabled; this adapter has no unlike path.
            if (mDataset.get(position).mUserLiked != null && mDataset.get(position).mUserLiked.equals("1")) {
                holder.mIBtnLike.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bloglike_on));
                holder.mIBtnLike.setEnabled(false);
            } else {
                holder.mIBtnLike.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bloglike));
                holder.mIBtnLike.setEnabled(true);
                if (mDelegate != null) {
                    holder.mIBtnLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final int pos = holder.getLayoutPosition();
                            // The row is updated before the delegate is told. The icon, flag and
                            // count change locally, so the UI reflects the like at once.
                            holder.mIBtnLike.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_bloglike_on));
                            holder.mIBtnLike.setEnabled(false);
                            mDataset.get(pos).mUserLiked = "1";
                            // mLikeNum must be a decimal integer string, or parseInt throws; "12"
                            // becomes "13".
                            mDataset.get(pos).mLikeNum = String.valueOf(Integer.parseInt(mDataset.get(pos).mLikeNum) + 1);
                            NotificationCenter.singleton().postNotification(null,NotificationCenter.NotificationID.BLOG_LIKE_ADDED,
                                    mDataset.get(pos).mPkey);
                            holder.mTVLikeNum.setText(mDataset.get(pos).mLikeNum);
                            // This repeats the owner check from the initial bind, because the
                            // count may have just gone from "0" to "1".
                            if (AppGlobal.mMember().mPkey.equals(mDataset.get(pos).mUserPKey) && !mDataset.get(pos).mLikeNum.trim().equals("0")) {
                                holder.mTVLikeNum.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(v.getContext(), BlogLikeMemberListActivity.class);
                                        intent.putExtra("blogPkey", mDataset.get(pos).mPkey);
                                        v.getContext().startActivity(intent);
                                    }
                                });
                            } else {
                                holder.mTVLikeNum.setOnClickListener(null);
                            }

                            mDelegate.onImageButtonLikeClick(v, holder.getLayoutPosition());
                        }
                    });
                }
            }

            // holder.context is cast to Activity, so rows must be inflated with an Activity
            // context. A non-null "memberKey" extra means this screen lists one member's blogs.
            Intent intent = ((Activity) holder.context).getIntent();
            if (intent.hasExtra("memberKey") && intent.getStringExtra("memberKey") != null) {
                if (intent.hasExtra("memberKey") && intent.getStringExtra("memberKey") != null &&
                        AppGlobal.mMember().mPkey.equals(intent.getStringExtra("memberKey"))) {
                    // On the current member's own list, the text and click action become delete.
                    // The view stays hidden either way.
                    holder.mTVMore.setVisibility(View.GONE);
                    holder.mTVMore.setText(this.mContext.getResources().getString(R.string.action_delete));
                    holder.mTVMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDelegate != null) {
                                mDelegate.removeBlog(v, holder.getLayoutPosition());
                            }
                        }
                    });
                }
            } else {

                holder.mTVMore.setVisibility(View.GONE);
                holder.mTVMore.setText(this.mContext.getResources().getString(R.string.see_more_blog));
                holder.mTVMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), BlogActivity.class);
                        // The position is read at click time, not from the bound position, so it
                        // follows any moves since binding.
                        intent.putExtra("memberKey", mDataset.get(holder.getLayoutPosition()).mUserPKey);
                        intent.putExtra("randomKey", mDataset.get(holder.getLayoutPosition()).mRandomKey);
                        v.getContext().startActivity(intent);
                    }
                });
            }

            // The member key, the random key and the position passed on are read at click time.
            holder.mIBMore.setOnClickListener(v -> showPopup(holder, v, mDataset.get(holder.getLayoutPosition()).mUserPKey, mDataset.get(holder.getLayoutPosition()).mRandomKey, holder.getLayoutPosition()));

            PicassoHelper.load(holder.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), holder.mIVMemberPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

        }


    }

    /**
     * Pending Picasso requests tagged with this holder are cancelled, so a late image does not
     * land in a reused row.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        Picasso.with(mContext).cancelTag(holder);
    }

    private void showPopup(final ViewHolder holder, View v, final String userPkey, final String randomKey,  final int position) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_block:
                        break;
                    case R.id.action_delete:
                        if (mDelegate != null) {
                            mDelegate.removeBlog(v, position);
                        }
                        break;
                    case R.id.action_more:
                        if (mDelegate != null) {
                            mDelegate.moreBlog(v, position);
                        }
                        break;
                    case R.id.action_report:
                        if (mDelegate != null) {
                            mDelegate.reportBlog(v, position);
                        }
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_blog_action, popup.getMenu());
        Intent intent = ((Activity) holder.context).getIntent();
        // Menu items are pruned by screen. On one's own list, more and report are removed. On
        // another member's list, more and delete are removed. On the general list, only delete is
        // removed.
        if (intent.hasExtra("memberKey") && intent.getStringExtra("memberKey") != null) {
            if (intent.hasExtra("memberKey") && intent.getStringExtra("memberKey") != null &&
                    AppGlobal.mMember().mPkey.equals(intent.getStringExtra("memberKey"))) {

                popup.getMenu().removeItem(R.id.action_more);
                popup.getMenu().removeItem(R.id.action_report);
            } else {

                popup.getMenu().removeItem(R.id.action_more);
                popup.getMenu().removeItem(R.id.action_delete);
            }
        }else {
            popup.getMenu().removeItem(R.id.action_delete);
        }
        popup.show();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public interface Delegate {

        void reportBlog(View view, int position);

        void onImageButtonLikeClick(View view, int position);

        void removeBlog(View view, int position);

        void moreBlog(View view, int position);
    }
}
