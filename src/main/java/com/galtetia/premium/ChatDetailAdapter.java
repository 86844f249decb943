/*
 * Turns a list of Chat records into chat-bubble rows for a RecyclerView, with null entries shown
 * as a load-more spinner. getItemViewType picks one of five row kinds from the message type.
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills a holder
 * in a fixed order: tap listeners, message body, optional alert line, time label, day header,
 * spacing, bubble side and status icons. Binding reads the previous entry in mDataset for the day
 * header and spacing, and scans the whole list for replies, so list order matters. Taps are passed
 * to an optional OnItemClickListener given through setOnItemClickListener.
 */
package com.galtetia.premium;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.Chat;
import com.galtetia.premium.content.GeneralHelper;
import com.galtetia.premium.content.PicassoHelper;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatDetailAdapter extends RecyclerView.Adapter<ChatDetailAdapter.ViewHolder> {
    /**
     * When true, every bubble from the other party is tinted by multiplying its background with
     * the system-bubble color. It is read on each bind, so a change shows only on rows bound
     * afterwards.
     */
    public boolean mIsSystemMsg;
    /**
     * Backing list, where a null entry stands for the loading row. The two-argument constructor
     * replaces it with the caller's own list object, so later changes to that list reach the
     * adapter directly and still need a RecyclerView notify call to be shown.
     */
    public ArrayList<Chat> mDataset = new ArrayList<>();

    /**
     * View-type codes passed from getItemViewType to onCreateViewHolder; VIEW_TEXT is also the
     * fallback for any code not matched there.
     */
    private final int VIEW_LOAD = 0;
    private final int VIEW_TEXT = 1;
    private final int VIEW_IMAGE = 2;
    private final int VIEW_STICKER = 3;
    private final int VIEW_LOCK = 4;
    /**
     * Used for resources and image loading when binding image, sticker, lock and VIP-notice rows.
     * Only the two-argument constructor sets it.
     */
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Leaves mContext unset and starts with an empty list.
     */
    public ChatDetailAdapter() {
    }

    public ChatDetailAdapter(Context context, ArrayList<Chat> dataSet) {
        mContext = context;
        mDataset = dataSet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Each special view type gets its own layout and holder subclass; VIEW_TEXT and any other
        // code fall through to the generic bubble layout at the end.
        if (viewType == VIEW_LOAD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_on_load_more, parent, false);
            return new ProgressViewHolder(view);
        }else if(viewType == VIEW_IMAGE){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chat_image, parent, false);
            return new ImageViewHolder(view);
        }else if(viewType == VIEW_STICKER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chat_sticker, parent, false);
            return new StickerViewHolder(view);
        }else if(viewType == VIEW_LOCK){

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chat_lock, parent, false);
            return new LockViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_chat_detail, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holder for sticker rows. The base constructor still looks up the shared bubble, date and
     * alert views inside the sticker layout.
     */
    public static class StickerViewHolder extends ViewHolder {

        public RelativeLayout rlSticker;
        public ImageView ivMsgSticker;


        public StickerViewHolder(View view) {
            super(view);

            rlSticker = (RelativeLayout) view.findViewById(R.id.rlSticker);
            ivMsgSticker = (ImageView) view.findViewById(R.id.ivMsgSticker);
        }
    }

    /**
     * Holder for locked rows, whose tap opens the payment plan screen and whose text is filled
     * with a gendered pronoun during binding.
     */
    public static class LockViewHolder extends ViewHolder {

        public RelativeLayout rlLock;
        public TextView tvLockMsg;

        public LockViewHolder(View view) {
            super(view);

            rlLock = (RelativeLayout) view.findViewById(R.id.rlLock);
            tvLockMsg = (TextView) view.findViewById(R.id.tvLockMsg);
        }
    }

    /**
     * Holder for image rows; tvDateTimeShadow repeats the time label over the photo and is placed
     * in a corner that depends on the sender.
     */
    public static class ImageViewHolder extends ViewHolder {

        public RelativeLayout rlImage;
        public ImageView ivMsgPhoto;
        public TextView tvDateTimeShadow;


        public ImageViewHolder(View view) {
            super(view);

            rlImage = (RelativeLayout) view.findViewById(R.id.rlImage);
            ivMsgPhoto = (ImageView) view.findViewById(R.id.ivMsgPhoto);
            tvDateTimeShadow = (TextView) view.findViewById(R.id.tvDateTimeShadow);
        }
    }

    /**
     * Base holder that looks up every view any row layout might hold. findViewById returns null
     * for ids a layout lacks, so subclasses can carry null fields, which is why binding checks
     * mTVMessage and llText before using them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTVDate;
        public TextView mTVDateTime;
        public TextView mTVMessage;

        public RelativeLayout mLayout;
        /**
         * Field initializers run after super(v), so itemView is already set when this context is
         * read.
         */
        private final Context context = itemView.getContext();
        private LinearLayout mParentLayout;
        private FrameLayout mParentFrameLayout;
        private ImageView mIVHide;
        public LinearLayout llText;
        private LinearLayout mAlertLayout;
        private ImageView mIVAlertIcon;
        public TextView mTVAlertMsg;
        /**
         * Text colors captured before any binding changes them. The hide and action-link branches
         * restore them because the broadcast notice switches the color, and a recycled holder
         * would otherwise keep it.
         */
        private final ColorStateList mAlertMsgColors;
        public ImageView mIvNonSentIcon;

        private LinearLayout mAlertLayout_vip;
        private ImageView mIVAlertIcon_vip;
        public TextView mTVAlertMsg_vip;

        public ViewHolder(View v) {
            super(v);
            mTVDate = (TextView) v.findViewById(R.id.tvDate);
            mTVDateTime = (TextView) v.findViewById(R.id.tvDateTime);
            mTVMessage = (TextView) v.findViewById(R.id.tvMessage);
            mLayout = (RelativeLayout) v.findViewById(R.id.bubble_layout);
            mParentLayout = (LinearLayout) v.findViewById(R.id.bubble_layout_parent);
            mParentFrameLayout = (FrameLayout) v.findViewById(R.id.frame_layout_parent);
            mIVHide = (ImageView) v.findViewById(R.id.ivHide);
            llText = (LinearLayout) v.findViewById(R.id.llText);
            mAlertLayout = (LinearLayout) v.findViewById(R.id.alert_layout);
            mIVAlertIcon = (ImageView) v.findViewById(R.id.ivAlertIcon);
            mTVAlertMsg = (TextView) v.findViewById(R.id.tvAlertMsg);
            mAlertMsgColors = mTVAlertMsg != null ? mTVAlertMsg.getTextColors() : null;
            mIvNonSentIcon = (ImageView) v.findViewById(R.id.ivNonSendIcon);

            mAlertLayout_vip = (LinearLayout) v.findViewById(R.id.alert_layout_vip);
            mIVAlertIcon_vip = (ImageView) v.findViewById(R.id.ivAlertIcon_vip);
            mTVAlertMsg_vip = (TextView) v.findViewById(R.id.tvAlertMsg_vip);
        }
    }

    /**
     * A null entry becomes the loading row; otherwise message type 3 is an image, 4 a sticker, 1 a
     * locked message, and every other type is text.
     */
    @Override
    public int getItemViewType(int position) {
        if(mDataset.get(position) == null)
            return VIEW_LOAD;
        else if((mDataset.get(position).getMessageType()) == 3)
        {
            return VIEW_IMAGE;
        }
        else if((mDataset.get(position).getMessageType()) == 4)
        {
            return VIEW_STICKER;
        }
        else if((mDataset.get(position).getMessageType()) == 1)
        {
            return VIEW_LOCK;
        }

        return VIEW_TEXT;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Loading rows only need their spinner set to indeterminate, and nothing else is bound for
        // them.
        if(holder instanceof ProgressViewHolder){
            ((ProgressViewHolder)holder).progressBar.setIndeterminate(true);
        }else {
            // chat is non-null here, since a null entry always gets VIEW_LOAD and so a
            // ProgressViewHolder.
            final Chat chat = mDataset.get(position);
            Chat prevChat = null;
            // The previous entry drives the day header and the spacing. Position 0 has none, so
            // prevChat stays null for it.
            int prevPosition = position - 1;

            if(prevPosition >= 0)
                prevChat = mDataset.get(prevPosition);

            String displayDate = chat.getDisplayDate();
            final String mMessage = chat.mMessage;

            // The tap handlers read getLayoutPosition when the tap happens instead of capturing
            // position, so they report where the row is now, even after items move without a
            // rebind.
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = holder.getLayoutPosition();

                        mOnItemClickListener.onItemClick(holder.itemView, index);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick (View v){
                        int index = holder.getLayoutPosition();
                        mOnItemClickListener.onItemLongClick(holder.itemView, index);
                        // Returning false leaves the long press unconsumed, so the view's own
                        // long-press handling can still run.
                        return false;
                    }
                });
                // The resend tap comes from the non-sent icon and passes that icon as the view.
                holder.mIvNonSentIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int index = holder.getLayoutPosition();
                        mOnItemClickListener.onResendClick(v, index);
                    }
                });
            }

            if(holder.mTVMessage != null){
                holder.mTVMessage.setTextIsSelectable(true);
            }
            Boolean hasAlert = false;
            boolean hasVipAlert = false;
            // A message whose trimmed text ends with the hide marker shows with the marker
            // removed, along with a hide icon and a VIP prompt that opens PaymentPlanActivity. For
            // example, "hello{##HideContent##}" displays as "hello".
            boolean hideStatus = mMessage.trim().endsWith("{##HideContent##}");
            if (hideStatus) {
                holder.mIVHide.setVisibility(View.VISIBLE);
                holder.mTVMessage.setText(mMessage.replace("{##HideContent##}", ""));

                // Padding is reset because the visible-text branch sets a right padding that a
                // recycled holder would otherwise keep.
                holder.mTVMessage.setPadding(0, 0, 0, 0);

                holder.mIVAlertIcon.setImageResource(R.drawable.ic_error_white_24dp);
                holder.mIVAlertIcon.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));
                holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                holder.mTVAlertMsg.setTextColor(holder.mAlertMsgColors);
                holder.mTVAlertMsg.setPaintFlags(holder.mTVAlertMsg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.mTVAlertMsg.setText(holder.context.getResources().getString(R.string.msg_hide_become_vip));
                holder.mAlertLayout.setVisibility(View.VISIBLE);
                holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(view.getContext(), PaymentPlanActivity.class);
                        view.getContext().startActivity(intent);
                    }
                });

                // Marks the alert layout as used, so the cleanup at the end of binding leaves it
                // visible.
                hasAlert = true;
            } else {
                if (holder.mIVHide != null) {
                    holder.mIVHide.setVisibility(View.GONE);
                }
                // Row kinds are told apart here by which views exist. Layouts with llText take the
                // text branch, and the rest are matched by holder subclass.
                if(holder.llText != null) //Text
                {
                    holder.llText.setVisibility(View.VISIBLE);
                    // Visible text gets ten trailing spaces and a 10dp right padding, where the
                    // hide branch uses zero padding.
                    holder.mTVMessage.setText(mMessage + "          ");
                    holder.mTVMessage.setPadding(0, 0, GeneralHelper.convertDp2Px(holder.context, 10), 0);
                }
                else if(holder instanceof ImageViewHolder) //Photo
                {

                    final ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
                    imageViewHolder.rlImage.setVisibility(View.VISIBLE);

                    // For image rows, chat.mMessage is the picture source handed to PicassoHelper,
                    // with empty_photo given for both drawable arguments.
                    PicassoHelper.load(mContext,
                            "",
                            chat.mMessage,
                            imageViewHolder.ivMsgPhoto,
                            R.drawable.empty_photo,
                            R.drawable.empty_photo);

                    if (mOnItemClickListener != null) {
                        imageViewHolder.rlImage.setOnClickListener(view -> {
                            // Photo taps report getAdapterPosition, while row taps use
                            // getLayoutPosition.
                            mOnItemClickListener.onPhotoClick(view, holder.getAdapterPosition());
                        });
                    }

                }
                else if((holder instanceof StickerViewHolder)) //Sticker
                {
                    final StickerViewHolder stickerViewHolder = ((StickerViewHolder) holder);
                    stickerViewHolder.rlSticker.setVisibility(View.VISIBLE);

                    PicassoHelper.load(mContext,
                            "",
                            chat.mMessage,
                            stickerViewHolder.ivMsgSticker,
                            R.drawable.ic_transparent,
                            R.drawable.ic_transparent);
                }
                else if((holder instanceof LockViewHolder)) //Lock
                {
                    final LockViewHolder lockViewHolder = ((LockViewHolder) holder);

                    // Tapping a locked message opens the payment plan screen, the same target as
                    // the hide and VIP prompts.
                    lockViewHolder.rlLock.setOnClickListener(view -> {
                        Intent intent = new Intent(view.getContext(), PaymentPlanActivity.class);
                        view.getContext().startActivity(intent);
                    });

                    // The lock text is formatted with a pronoun. When the signed-in member's
                    // gender equals "male" ignoring case the she string is used, and in any other
                    // case the he string.
                    lockViewHolder.tvLockMsg.setText(mContext.getResources().getString(R.string.chat_msg_lock_desc, mContext.getResources().getString(AppGlobal.mMember().mGender.equalsIgnoreCase("male") ? R.string.she : R.string.he)));
                    lockViewHolder.rlLock.setVisibility(View.VISIBLE);
                }


                // An action link shows only when both mActionText and mActionURL are non-null and
                // non-empty. It reuses the alert layout and is reached only for messages that are
                // not hidden.
                if (chat.mActionText != null && !chat.mActionText.isEmpty()
                        && chat.mActionURL != null && !chat.mActionURL.isEmpty()) {
                    holder.mIVAlertIcon.setVisibility(View.GONE);
                    holder.mTVAlertMsg.setTextColor(holder.mAlertMsgColors);
                    holder.mTVAlertMsg.setPaintFlags(holder.mTVAlertMsg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    holder.mTVAlertMsg.setText(chat.mActionText);
                    holder.mAlertLayout.setVisibility(View.VISIBLE);

                    holder.mAlertLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The URL is lowercased before matching, so "/Photo" and "/photo" both
                            // open UploadPhotoActivity. Any other URL leaves the tap doing
                            // nothing.
                            switch (chat.mActionURL.toLowerCase()) {
                                case "/userbcchat": // 跳到群發訊息
                                    Intent intent = new Intent(holder.context, UserBCChatActivity.class);
                                    intent.putExtra("userKey", AppGlobal.mMember().mPkey);
                                    holder.context.startActivity(intent);
                                    break;

                                case "/manage/edit": // 設定個人資料頁
                                    // The current member is handed to MemberProfileActivity
                                    // through its static setter before the activity starts.
                                    MemberProfileActivity.setTempMemberData(AppGlobal.mMember());
                                    Intent intent1 = new Intent(holder.context, MemberProfileActivity.class);
                                    intent1.putExtra("userKey", AppGlobal.mMember().mPkey);
                                    intent1.putExtra("randomKey", AppGlobal.mMember().mRandomKey);
                                    holder.context.startActivity(intent1);
                                    break;

                                case "/photo": // 上傳照片
                                    Intent intent_photo = new Intent(holder.context, UploadPhotoActivity.class);
                                    holder.context.startActivity(intent_photo);
                                    break;
                            }
                        }
                    });

                    hasAlert = true;
                }
            }
            // The time label shows only the HH:mm part of displayDate; for example, a value ending
            // in 14:05:09.123 becomes 14:05. Empty or invalid values and parse failures clear the
            // label, and image rows mirror it in their shadow label.
            if (!displayDate.isEmpty() && Utils.isValidDateFormat("yyyy-MM-dd HH:mm:ss.SSS", displayDate)) {
                SimpleDateFormat formatDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat sdfOut = new SimpleDateFormat("HH:mm");


                try {
                    Date tempDate = formatDB.parse(displayDate);
                    holder.mTVDateTime.setText(sdfOut.format(tempDate));
                    if(holder instanceof ImageViewHolder)
                    {
                        ((ImageViewHolder) holder).tvDateTimeShadow.setText(sdfOut.format(tempDate));
                    }

                } catch (ParseException e) {
                    holder.mTVDateTime.setText("");
                    if(holder instanceof ImageViewHolder)
                    {
                        ((ImageViewHolder) holder).tvDateTimeShadow.setText("");
                    }
                    e.printStackTrace();
                }
            } else {
                holder.mTVDateTime.setText("");
                if(holder instanceof ImageViewHolder)
                {
                    ((ImageViewHolder) holder).tvDateTimeShadow.setText("");
                }
            }

            // The day header shows on the first row, and on any row whose day is strictly after
            // the previous message's day. If either date fails to parse, the header is hidden.
            try {
                Date tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(displayDate);
                SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd");

                boolean sameMonth = false;

                if (prevChat != null) {
                    // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the
                    // comparison is by calendar day. Despite its name, sameMonth is true whenever
                    // the day moved forward.
                    sameMonth = sdfOut.parse(sdfOut.format(tempDate)).after(sdfOut.parse(sdfOut.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(prevChat.getDisplayDate()))));
                }

                if ((prevChat == null || sameMonth)) {

                    // The header reads today when the message day equals the current day, and
                    // yesterday when it equals the day 86,400,000 ms earlier. Otherwise it shows
                    // month and day as MM-dd.
                    if (sdfOut.parse(sdfOut.format(new Date())).equals(sdfOut.parse(sdfOut.format(tempDate)))) {
                        holder.mTVDate.setText(holder.context.getResources().getString(R.string.today));
                    } else if (sdfOut.parse(sdfOut.format((new Date().getTime() - 24 * 60 * 60 * 1000))).equals(sdfOut.parse(sdfOut.format(tempDate)))) {

                        holder.mTVDate.setText(holder.context.getResources().getString(R.string.yesterday));
                    } else {
                        sdfOut = new SimpleDateFormat("MM-dd");

                        holder.mTVDate.setText(sdfOut.format(tempDate));
                    }
                    holder.mTVDate.setVisibility(View.VISIBLE);
                } else {
                    holder.mTVDate.setVisibility(View.GONE);
                }

            } catch (ParseException e) {
                holder.mTVDate.setVisibility(View.GONE);
                e.printStackTrace();
            }

            // The gap above the bubble is 15 px when mSender differs from the previous entry and 2
            // px otherwise; the first row always gets 2.
            Boolean senderSwitch = false;
            if (prevChat != null) {
                if (prevChat.mSender != chat.mSender) {
                    senderSwitch = true;
                }
            }

            if (prevChat != null && senderSwitch) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 15, 0, 0);
                holder.mParentFrameLayout.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 2, 0, 0);
                holder.mParentFrameLayout.setLayoutParams(params);
            }

            // mSender 1 marks the user's own message. It gets a right bubble, right alignment, and
            // on images the time shadow sits in the bottom-right corner.
            if (chat.mSender == 1) { // own message
                if(holder instanceof ImageViewHolder)
                {
                    final ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
                    FrameLayout.LayoutParams tvDateTimeShadowLayoutParams = (FrameLayout.LayoutParams) imageViewHolder.tvDateTimeShadow.getLayoutParams();
                    tvDateTimeShadowLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    imageViewHolder.tvDateTimeShadow.setLayoutParams(tvDateTimeShadowLayoutParams);
                }

                holder.mParentFrameLayout.setBackgroundResource(R.drawable.bubble_right);

                holder.mParentLayout.setGravity(Gravity.RIGHT);

                // Appends three spaces to the time already set above, so this must run after the
                // time block.
                CharSequence currentText = holder.mTVDateTime.getText();
                holder.mTVDateTime.setText(currentText + "   ");
                if(holder instanceof ImageViewHolder)
                {
                    final ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
                    CharSequence currentTextShadow = imageViewHolder.tvDateTimeShadow.getText();
                    imageViewHolder.tvDateTimeShadow.setText(currentTextShadow + "   ");
                }
                // An own message that could not be sent shows a two-part VIP notice, the first
                // part in the chat-alert color and the second in the primary text color. Tapping
                // it opens PaymentPlanActivity.
                if (!chat.mCanSent) {

                    hasVipAlert = true;
                    holder.mAlertLayout_vip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(view.getContext(), PaymentPlanActivity.class);
                            view.getContext().startActivity(intent);
                        }
                    });
                    holder.mIVAlertIcon_vip.setImageResource(R.drawable.ic_error_white_24dp);
                    holder.mIVAlertIcon_vip.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorAccent));

                    Spannable text1 = new SpannableString(mContext.getResources().getString(R.string.msg_not_sent_become_vip_1));
                    Spannable text2 = new SpannableString(mContext.getResources().getString(R.string.msg_not_sent_become_vip_2));
                    text1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.textColorChatAlert)), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.textColorPrimary)), 0, text2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.mTVAlertMsg_vip.setText(text1);
                    holder.mTVAlertMsg_vip.append(text2);
                    holder.mAlertLayout_vip.setVisibility(View.VISIBLE);
                }

                // For a broadcast message, the already-sent notice shows only while no non-null
                // entry in the whole list has mSender 0, so one reply anywhere hides it. The scan
                // costs a full pass over the list on every bind.
                if (chat.mByUserBC) {
                    boolean notReplied = true;

                    for (int i = 0; i < mDataset.size(); i++) {
                        if (mDataset.get(i) != null) {
                            if (mDataset.get(i).mSender == 0) {
                                notReplied = false;
                                break;
                            }
                        }
                    }

                    if (notReplied) {
                        holder.mIVAlertIcon.setImageResource(R.drawable.ic_info_outline_white_24dp);
                        holder.mIVAlertIcon.setVisibility(View.VISIBLE);
                        holder.mIVAlertIcon.setColorFilter(ContextCompat.getColor(holder.context, R.color.colorPrimary));
                        holder.mTVAlertMsg.setText(holder.context.getResources().getString(R.string.already_sent_userbc));
                        holder.mAlertLayout.setVisibility(View.VISIBLE);
                        // This notice uses the tertiary color and clears the underline with AND
                        // NOT, which is why the other alerts restore mAlertMsgColors and set the
                        // flag again.
                        holder.mTVAlertMsg.setTextColor(holder.context.getResources().getColor(R.color.textColorTertiary));
                        holder.mTVAlertMsg.setPaintFlags(holder.mTVAlertMsg.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        hasAlert = true;
                    }
                }

                // The non-sent icon is visible only for a non-sent message that is not currently
                // being sent.
                holder.mIvNonSentIcon.setVisibility(chat.mIsNonSentMessage && !chat.mSending ? View.VISIBLE : View.GONE);
                holder.mIvNonSentIcon.setImageDrawable(ContextCompat.getDrawable(holder.context, android.R.drawable.ic_dialog_alert));
                holder.mIvNonSentIcon.setColorFilter(Color.RED);

            } else { // other party's message
                // The other party's bubbles use the left background and left alignment, and they
                // never show the non-sent icon.
                holder.mParentFrameLayout.setBackgroundResource(R.drawable.bubble_left);
                if (mIsSystemMsg) {
                    holder.mParentFrameLayout.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.color_bubble_system), PorterDuff.Mode.MULTIPLY);
                }

                holder.mParentLayout.setGravity(Gravity.LEFT);
                holder.mIvNonSentIcon.setVisibility(View.GONE);

                if(holder instanceof ImageViewHolder)
                {
                    final ImageViewHolder imageViewHolder = ((ImageViewHolder) holder);
                    FrameLayout.LayoutParams tvDateTimeShadowLayoutParams = (FrameLayout.LayoutParams) imageViewHolder.tvDateTimeShadow.getLayoutParams();
                    tvDateTimeShadowLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    imageViewHolder.tvDateTimeShadow.setLayoutParams(tvDateTimeShadowLayoutParams);
                }

            }
            // Holders are recycled, so alert layouts not used in this bind are hidden here.
            // Otherwise an alert from a previously bound row would stay visible.
            if (!hasAlert) {
                holder.mAlertLayout.setVisibility(View.GONE);
            }
            if (!hasVipAlert) {
                holder.mAlertLayout_vip.setVisibility(View.GONE);
            }

            // Sticker bubbles have their background multiplied by the transparent color. This is
            // applied last, so it acts on whichever bubble background was chosen above.
            if((holder instanceof StickerViewHolder)) //Sticker
            {
                    holder.mParentFrameLayout.getBackground().setColorFilter(ContextCompat.getColor(holder.context, R.color.colorTransparent), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * The count includes null loading entries, since each one is a row.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holder for the loading row. Binding touches only progressBar for this holder.
     */
    public static class ProgressViewHolder extends ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View view) {
            super(view);

            progressBar = (ProgressBar) view.findViewById(R.id.pbLoadMore);
        }
    }

    /**
     * Tap callbacks, each given the tapped view and a position read at tap time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);

        void onResendClick(View view, int position);

        void onPhotoClick(View view, int position);
    }
}
