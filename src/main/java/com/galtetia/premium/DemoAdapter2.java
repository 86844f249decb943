/*
 * Adapts a list of Member records to a RecyclerView that shows each member either as a list row or
 * as a grid cell, chosen by listType. getItemViewType sorts each position into one of four kinds:
 * a member, a null entry shown as a load-more spinner, a member whose key equals hideMemberPkey
 * shown as a hidden-record row, or a single empty-state row when the list has no entries.
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Empty rows,
 * hidden rows and like taps go to the Delegate, and row taps go to the OnItemClickListener. Photos
 * load through PicassoHelper and are cancelled when a row is recycled.
 */
package com.galtetia.premium;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.Member;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class DemoAdapter2 extends DemoAdapter {

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder; VIEW_EMPTY,
     * and any code other than 0, 1 or 3, falls through to the empty layout there.
     */
    public static final int VIEW_ITEM = 1;
    public static final int VIEW_LOAD = 0;
    public static final int VIEW_EMPTY = 2;
    public static final int VIEW_HIDE = 3;

    /**
     * Holds the rows in display order, where a null entry stands for the load-more spinner; the
     * constructor replaces this initial list with the caller's own list object.
     */
    public ArrayList<Member> mDataset = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;   // declare custom interface and members
    private Delegate mDelegate;
    /**
     * Read both when holders are created and when they are bound, and onBindViewHolder casts to
     * GridViewHolder when this is 1, so the holders already created must be of the kind this value
     * selects.
     */
    public int listType = 0;    // 0 = list, 1 = grid
    /**
     * A member whose key equals this exact text is drawn as the hidden browse-record row instead
     * of as a member.
     */
    public static final String hideMemberPkey = "-999";

    /**
     * Used only to reach Picasso in onViewRecycled.
     */
    private Context mContext;

    // initialize context and data
    public DemoAdapter2(Context context, ArrayList<Member> data) {

        // Keeps the list reference itself, so mDataset and the caller's list are one object and
        // the caller's edits show after it notifies the adapter.
        mContext = context;
        mDataset = data;
    }

    /**
     * Without a delegate, empty and hidden rows stay as inflated and list rows get no like
     * listener.
     */
    public void setDelegateListener(Delegate listener) {

        mDelegate = listener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        mOnItemClickListener = onItemClickListener;
    }

    // Create new views. This is invoked by the layout manager.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The member layout is fixed when the holder is created: listType 0 inflates the list row
        // and any other value inflates the grid cell.
        if (viewType == VIEW_ITEM) {

            // create a new view for list or grid view
            // inflate a custom layout for item of RecyclerView

            if (listType == 0) {

                // list view holder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_item_member, parent, false);

                // return a new holder instance
                return new ListViewHolder(view);
            }
            else {

                // grid view holder
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_grid_item_member, parent, false);

                // return a new holder instance
                return new GridViewHolder(view);
            }
        }
        // create ProgressBar to scroll load more members
        else if (viewType == VIEW_LOAD) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progressbar_on_load_more, parent, false);

            return new ProgressViewHolder(view);
        }
        else if (viewType == VIEW_HIDE) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_browse_record_hide, parent, false);

            return new HideViewHolder(view);
        }
        else {

            // Reached for VIEW_EMPTY and for any type code not handled above.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_empty, parent, false);

            return new EmptyViewHolder(view);
        }
    }

    // view holder for the empty list message and its action button
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        public TextView mTVEmpty;
        public Button mBtnAction;

        public EmptyViewHolder(View v) {

            super(v);
            context = itemView.getContext();
            mTVEmpty = (TextView) v.findViewById(R.id.tvEmpty);
            mBtnAction = (Button) v.findViewById(R.id.btnAction);
        }
    }

    // view holder for the hidden browse record item
    public static class HideViewHolder extends RecyclerView.ViewHolder {

        public TextView mTVBrowseRocordNum;
        public TextView mTVBrowseRocordName;
        public Button mBtnAction;

        public HideViewHolder(View v) {

            super(v);

            mTVBrowseRocordNum = (TextView) v.findViewById(R.id.tvBrowseRocordNum);
            mTVBrowseRocordName = (TextView) v.findViewById(R.id.tvBrowseRocordName);
            mBtnAction = (Button) v.findViewById(R.id.btnAction);
        }
    }

    // view holder for a member in list mode
    public static class ListViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        public ImageView mImageViewPhoto;
        public TextView mTextViewName;
        public TextView mTextViewAge;
        public TextView mTextViewLocationIndustry;
        public TextView mTextViewHeightStar;
        public TextView mTextViewIntro;
        public ImageButton mImageButtonLike;
        public ImageButton mImageButtonChat;
        public ImageView mIvNew;

        public ListViewHolder(View v) {

            super(v);

            // Kept for color lookups, dp conversion and photo loading during binding.
            context = itemView.getContext();
            mTextViewName = (TextView) v.findViewById(R.id.item_member_name);
            mTextViewAge = (TextView) v.findViewById(R.id.item_member_age);
            mTextViewLocationIndustry = (TextView) v.findViewById(R.id.item_member_location_industry);
            mTextViewHeightStar = (TextView) v.findViewById(R.id.item_member_height_star);
            mTextViewIntro = (TextView) v.findViewById(R.id.item_member_intro);
            mImageButtonLike = (ImageButton) v.findViewById(R.id.item_btn_like2);
            mImageButtonChat = (ImageButton) v.findViewById(R.id.item_btn_chat2);
            mImageViewPhoto = (ImageView) v.findViewById(R.id.item_member_photo);
            mIvNew = (ImageView) v.findViewById(R.id.ivNew);
        }
    }

    // view holder for a member in grid mode
    public static class GridViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        public ImageView mImageViewPhoto;
        public TextView mTextView;
        public TextView mTextViewLocationIndustry;
        public TextView mTextViewNew;

        public GridViewHolder(View v) {

            super(v);

            // Kept for photo loading during binding.
            context = itemView.getContext();
            mTextViewLocationIndustry = (TextView) v.findViewById(R.id.item_member_location_industry);
            mTextView = (TextView) v.findViewById(R.id.item_member_name);
            mImageViewPhoto = (ImageView) v.findViewById(R.id.item_member_photo);
            mTextViewNew = (TextView) v.findViewById(R.id.item_new);
        }
    }

    // custom view holder for progress loading
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {

            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.pbLoadMore);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Checked first because position 0 is still requested for an empty list (getItemCount
        // reports 1), and mDataset.get(0) would throw IndexOutOfBoundsException on it.
        if (mDataset.size() == 0) {

            return VIEW_EMPTY;
        }
        else if (mDataset.get(position) == null) {

            // A null entry is a placeholder row for loading more members; it must be tested before
            // mPkey is read.
            return VIEW_LOAD;
        }
        else if (mDataset.get(position).mPkey.equals(hideMemberPkey)) {

            // Compared with equals, so only the exact sentinel text marks a hidden-record row.
            return VIEW_HIDE;
        }
        else {

            return VIEW_ITEM;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // get element from dataset at this position and replace the
        // contents of the view with that element
        if (holder instanceof ProgressViewHolder) {

            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
        else if (holder instanceof EmptyViewHolder) {

            // Empty-row text and button are left to the delegate; with none set, the inflated
            // layout shows unchanged.
            if (mDelegate != null) {

                mDelegate.setEmptyViewContent(((EmptyViewHolder) holder).mTVEmpty,
                        ((EmptyViewHolder) holder).mBtnAction);
            }
        }
        else if (holder instanceof HideViewHolder) {

            if (mDelegate != null) {

                // The delegate gets the whole holder so it can fill the record number, name and
                // button.
                mDelegate.setHideViewContent((HideViewHolder) holder);
            }
        }
        else {
            // Only member rows reach this branch, so the entry is non-null here; the name is used
            // by both layouts and by the chat intent.
            final String _name = mDataset.get(position).mName;
            // use the layout position at click time, since items may have moved after binding
            if (mOnItemClickListener != null) {

                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int pos = holder.getLayoutPosition();
                        mOnItemClickListener.onItemClick(holder.itemView, pos);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        int pos = holder.getLayoutPosition();
                        // Returns false, so the long press is reported as not consumed.
                        mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                        return false;
                    }
                });
            }

            // This branch and the casts below assume listType still has the value it had when this
            // holder was created.
            if (listType == 1) {

                // call grid view holder
                GridViewHolder gvh = (GridViewHolder) holder;

                // combine location and industry
                String _location = mDataset.get(position).mLocation;
                String _industry = mDataset.get(position).mIndustry;

                // Joins location and industry, treating null, empty and the literal text "null" as
                // missing: ("Oslo", "Finance") gives "Oslo, Finance", (null, "Finance") gives
                // "Finance", ("Oslo", "null") gives "Oslo"; the comma appears only when both are
                // present.
                gvh.mTextViewLocationIndustry.setText(((_location != null && !_location.isEmpty() && !_location.equals("null")) ? _location : "") + ((_industry != null && !_industry.isEmpty() && !_industry.equals("null") && _location != null && !_location.isEmpty() && !_location.equals("null")) ? ", " : "") + ((_industry != null && !_industry.isEmpty() && !_industry.equals("null")) ? _industry : ""));

                // set visibility of location + industry
                if ((_industry == null || _industry.isEmpty() || _industry.equals("null")) && (_location == null || _location.isEmpty() || _location.equals("null"))) {

                    // Both missing means the text is empty, so the view is removed from the layout
                    // rather than left blank.
                    gvh.mTextViewLocationIndustry.setVisibility(View.GONE);
                }
                else {

                    gvh.mTextViewLocationIndustry.setVisibility(View.VISIBLE);
                }

                gvh.mTextView.setText(_name);

                // Loads the member photo into the square grid image and passes the holder to
                // PicassoHelper; onViewRecycled later cancels requests tagged with that holder.
                PicassoHelper.load(gvh.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), gvh.mImageViewPhoto, R.drawable.empty_profile_photo, R.drawable.empty_profile_photo);

                // mIsUnreadRecord is a Boolean that may be null, and null counts as read, so the
                // badge is hidden.
                if (mDataset.get(position).mIsUnreadRecord != null && mDataset.get(position).mIsUnreadRecord) {

                    // set up visibility of new if unread record
                    gvh.mTextViewNew.setVisibility(View.VISIBLE);
                }
                else {

                    gvh.mTextViewNew.setVisibility(View.GONE);
                }
            }
            else {

                // call list view holder
                final String _pkey = mDataset.get(position).mPkey;
                // Values are held in finals so the chat click listener can capture them; the
                // intent carries these bind-time values, not whatever the entry holds at click
                // time.
                final String _age = mDataset.get(position).mAge;

                final String _location = mDataset.get(position).mLocation;
                String _industry = mDataset.get(position).mIndustry;

                final String _height = mDataset.get(position).mHeight;
                final String _star = mDataset.get(position).mStar;
                String _info = mDataset.get(position).mInfo;

                final String _randomKey = mDataset.get(position).mRandomKey;

                final String _photo = mDataset.get(position).mPhoto;
                ListViewHolder lvh = (ListViewHolder) holder;

                // List rows crop the photo to a circle with CropCircleTransformation and use the
                // circular empty drawable, where grid cells use the square one.
                PicassoHelper.load(lvh.context, holder, AppGlobal.getPhotoUrl(mDataset.get(position).mPhoto), lvh.mImageViewPhoto, R.drawable.empty_circle_photo, R.drawable.empty_circle_photo, new CropCircleTransformation());

                if (mDataset.get(position).mIsUnreadRecord != null && mDataset.get(position).mIsUnreadRecord) {

                    // set up visibility of new if unread record
                    lvh.mIvNew.setVisibility(View.VISIBLE);
                }
                else {

                    lvh.mIvNew.setVisibility(View.GONE);
                }
                // The name is trimmed before display, and a blank name or the text "null" becomes
                // empty text.
                lvh.mTextViewName.setText(_name != null && !_name.trim().isEmpty() && !_name.equals("null") ? _name.trim() : "");
                // Age is bracketed, with a leading space only when a name precedes it: name "Mia"
                // and age "30" give " (30)" after "Mia", no name gives "(30)", no age gives empty
                // text; age is trimmed only for the test and shown as stored.
                lvh.mTextViewAge.setText((((_name != null && !_name.trim().isEmpty() && !_name.equals("null")) && (_age != null && !_age.trim().isEmpty() && !_age.equals("null"))) ? " " : "") + ((_age != null && !_age.trim().isEmpty() && !_age.equals("null")) ? "(" + _age + ")" : ""));
                // Same joining rule as in the grid branch.
                lvh.mTextViewLocationIndustry.setText(((_location != null && !_location.isEmpty() && !_location.equals("null")) ? _location : "") + ((_industry != null && !_industry.isEmpty() && !_industry.equals("null") && _location != null && !_location.isEmpty() && !_location.equals("null")) ? ", " : "") + ((_industry != null && !_industry.isEmpty() && !_industry.equals("null")) ? _industry : ""));

                // set visibility of location + industry
                if ((_industry == null || _industry.isEmpty() || _industry.equals("null")) && (_location == null || _location.isEmpty() || _location.equals("null"))) {

                    lvh.mTextViewLocationIndustry.setVisibility(View.GONE);
                }
                else {

                    lvh.mTextViewLocationIndustry.setVisibility(View.VISIBLE);
                }
                // Height and star are joined like location and industry: both present gives
                // "height, star", only one present gives just that one.
                lvh.mTextViewHeightStar.setText(((_height != null && !_height.isEmpty() && !_height.equals("null")) ? _height : "") + ((_star != null && !_star.isEmpty() && !_star.equals("null") && _height != null && !_height.isEmpty() && !_height.equals("null")) ? ", " : "") + ((_star != null && !_star.isEmpty() && !_star.equals("null")) ? _star : ""));

                // set visibility of height + star
                if ((_star == null || _star.isEmpty() || _star.equals("null")) && (_height == null || _height.isEmpty() || _height.equals("null"))) {

                    lvh.mTextViewHeightStar.setVisibility(View.GONE);
                }
                else {

                    // Depends on the location line's visibility set above, so it must run after
                    // it: with that line shown only 4dp of bottom padding is set, and with it gone
                    // a 95dp right padding is added as well; padding is set on every bind because
                    // holders are reused.
                    if (lvh.mTextViewLocationIndustry.getVisibility() == View.VISIBLE) {

                        lvh.mTextViewHeightStar.setPadding(0, 0, 0, GeneralHelper.convertDp2Px(lvh.context, 4.0));
                    }
                    else {

                        lvh.mTextViewHeightStar.setPadding(0, 0, GeneralHelper.convertDp2Px(lvh.context, 95.0), GeneralHelper.convertDp2Px(lvh.context, 4.0));
                    }
                    lvh.mTextViewHeightStar.setVisibility(View.VISIBLE);
                }

                // set visibility of introduction of member
                if (_info != null && !_info.isEmpty() && !_info.equals("null")) {

                    // Text is cleared as well as hidden in the other branch so a reused row keeps
                    // no earlier member's introduction.
                    lvh.mTextViewIntro.setText(_info);
                    lvh.mTextViewIntro.setVisibility(View.VISIBLE);
                }
                else {

                    lvh.mTextViewIntro.setText("");
                    lvh.mTextViewIntro.setVisibility(View.GONE);
                }

                // set buttons visibility
                if (AppGlobal.mMember().mPkey.equals(mDataset.get(position).mPkey) || _pkey.startsWith("-")) {

                    // disable like and chat if current user is member itself OR member key starts with "-"
                    lvh.mImageButtonLike.setColorFilter(ContextCompat.getColor(lvh.context, R.color.toggle_off));
                    ((GradientDrawable) lvh.mImageButtonLike.getBackground()).setStroke(GeneralHelper.convertDp2Px(lvh.context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                    // Each disabled button gets a toggle_off tint and a 1dp white stroke on its
                    // background, and the cast requires that background to be a GradientDrawable.
                    lvh.mImageButtonLike.setEnabled(false);
                    lvh.mImageButtonChat.setColorFilter(ContextCompat.getColor(lvh.context, R.color.toggle_off));
                    ((GradientDrawable) lvh.mImageButtonChat.getBackground()).setStroke(GeneralHelper.convertDp2Px(lvh.context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                    lvh.mImageButtonChat.setEnabled(false);
                }
                else {

                    // disable like action if member is already liked
                    if (mDataset.get(position).mIsLiked != null && mDataset.get(position).mIsLiked) {

                        // An already-liked member gets the same grey, disabled like button as the
                        // current user's own row.
                        lvh.mImageButtonLike.setColorFilter(ContextCompat.getColor(lvh.context, R.color.toggle_off));
                        ((GradientDrawable) lvh.mImageButtonLike.getBackground()).setStroke(GeneralHelper.convertDp2Px(lvh.context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                        lvh.mImageButtonLike.setEnabled(false);
                    }
                    else {

                        // An unliked member gets the like_on tint and an enabled button.
                        lvh.mImageButtonLike.setColorFilter(ContextCompat.getColor(lvh.context, R.color.like_on));
                        ((GradientDrawable) lvh.mImageButtonLike.getBackground()).setStroke(GeneralHelper.convertDp2Px(lvh.context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                        lvh.mImageButtonLike.setEnabled(true);

                        // A like tap needs the delegate, so the listener is attached only when one
                        // is set.
                        if (mDelegate != null) {

                            // add like action listener
                            lvh.mImageButtonLike.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The button is greyed and disabled before the delegate is
                                    // told, so a second tap cannot repeat the like; the delegate
                                    // receives the holder's layout position at click time.
                                    lvh.mImageButtonLike.setColorFilter(ContextCompat.getColor(lvh.context, R.color.toggle_off));
                                    ((GradientDrawable) lvh.mImageButtonLike.getBackground()).setStroke(GeneralHelper.convertDp2Px(((ListViewHolder) holder).context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                                    lvh.mImageButtonLike.setEnabled(false);
                                    mDelegate.onImageButtonLikeClick(v, holder.getLayoutPosition());
                                }
                            });
                        }
                    }
                    // Chat is enabled for every member who is neither the current user nor keyed
                    // with a leading "-", whether or not they are liked.
                    lvh.mImageButtonChat.setColorFilter(ContextCompat.getColor(lvh.context, R.color.colorPrimaryLight));
                    ((GradientDrawable) lvh.mImageButtonChat.getBackground()).setStroke(GeneralHelper.convertDp2Px(lvh.context, 1.0), ContextCompat.getColor(lvh.context, R.color.white_color));
                    lvh.mImageButtonChat.setEnabled(true);

                    // add chat action listener to open ChatDetailActivity
                    lvh.mImageButtonChat.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Opens the chat screen with the member's key, photo, name, age and
                            // random key as extras, taken from the values captured at bind time.
                            Intent intent = new Intent(v.getContext(), ChatDetailActivity.class);
                            intent.putExtra("memberKey", _pkey);
                            intent.putExtra("memberPhoto", _photo);
                            intent.putExtra("memberName", _name);
                            intent.putExtra("memberAge", _age);
                            intent.putExtra("randomKey", _randomKey);
                            v.getContext().startActivity(intent);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {

        // cancelTag(holder) stops requests whose tag is this holder, so a late photo cannot land
        // in a row that now shows another member.
        Picasso.with(mContext).cancelTag(holder);
    }

    /**
     * Works with getItemViewType: an empty list reports one position, typed VIEW_EMPTY, and
     * otherwise each entry, null load placeholders and hidden-record rows included, counts as one
     * position.
     */
    @Override
    public int getItemCount() {

        // return the size of the dataset for our View Holder
        // an empty dataset still shows one item for the EmptyViewHolder
        return mDataset.size() == 0 ? 1 : mDataset.size();
    }

    /**
     * Row callbacks receive the item view and its layout position at the moment of the tap.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * Lets the host fill the empty and hidden-record rows and act on a like tap; the empty row's
     * views arrive as plain Views.
     */
    public interface Delegate {

        void onImageButtonLikeClick(View v, int position);
        void setEmptyViewContent(View tvEmpty, View btnRetry);
        void setHideViewContent(HideViewHolder holder);
    }
}
