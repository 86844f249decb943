/*
 * Lists payment records in a RecyclerView that always ends with one extra footer row of hint text.
 * Positions below mDataset.size() use the record layout, and the position equal to the size uses a
 * text layout. The footer text is built from string resources, the support email, and the public
 * flags, cancel date and clickable spans that the caller sets on the adapter before it binds. With
 * an empty dataset, the list shows only the footer.
 */
package com.galtetia.premium;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.Payment;
import com.galtetia.premium.content.global.AppGlobal;

import java.util.ArrayList;

public class PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * VIEW_ITEM marks record rows and VIEW_Other marks the trailing footer.
     */
    public static final int VIEW_ITEM = 1;
    public static final int VIEW_Other = 2;

    private Context mContext;
    public ArrayList<Payment> mDataset = new ArrayList<>();

    /**
     * Footer state read on every bind: the two flags choose which hint lines appear, and a
     * non-empty cancelRecurringDate adds the cancellation line.
     */
    public boolean hasRecurring = false;
    public boolean hasiTunesRecurring = false;
    public String cancelRecurringDate = "";

    /**
     * Tap targets in the footer: cancelClickableSpan covers the second recurring-hint part, and
     * sendSupportEmailSpan covers the support email text.
     */
    public ClickableSpan cancelClickableSpan;
    public ClickableSpan sendSupportEmailSpan;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context = itemView.getContext();
        public TextView mTVInternalRefID;
        public TextView mTVPlatform;
        public TextView mTVSettledDate;
        public TextView mTVAmount;

        public ViewHolder(View v) {
            super(v);
            mTVInternalRefID = (TextView) v.findViewById(R.id.tvInternalRefID);
            mTVPlatform = (TextView) v.findViewById(R.id.tvPlatform);
            mTVSettledDate = (TextView) v.findViewById(R.id.tvSettledDate);
            mTVAmount = (TextView) v.findViewById(R.id.tvAmount);
        }
    }
    /**
     * Holds the footer TextView; setData rebuilds all of its text on every bind.
     */
    public static class DetaulViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvOther;
        private final Context context = itemView.getContext();
        public DetaulViewHolder(View v) {
            super(v);
            mTvOther = (TextView) v.findViewById(R.id.tvOther);
        }
        /**
         * Starts with setText and then appends, so a rebind never doubles the text; hint 1 and the
         * email come first, then the iTunes hint, the recurring hint with its cancel link, and the
         * cancel date between the two hint 4 parts, each of these on a new line only when its
         * condition holds, so hasRecurring alone with an empty date gives two lines.
         */
        public void setData(boolean hasRecurring, boolean hasiTunesRecurring, String cancelDate, ClickableSpan cancelClickableSpan, ClickableSpan sendSupportEmailSpan) {
            SpannableString ss1=  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_1));

            SpannableString ss2=  new SpannableString(AppGlobal.getSupportEmail());

            SpannableString ss3=  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_2));

            SpannableString ss4=  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_3_1));
            SpannableString ss5=  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_3_2));

            SpannableString ss6 =  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_4_1));
            SpannableString ss7 =  new SpannableString(context.getResources().getString(R.string.Payment_History_Hint_4_2));

            // Each span covers its whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from
            // spreading to text appended next to it.
            ss5.setSpan(cancelClickableSpan, 0,ss5.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss2.setSpan(sendSupportEmailSpan, 0,ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTvOther.setTextColor(ContextCompat.getColor(context, R.color.textColorGray));

            mTvOther.setText(ss1);
            mTvOther.append(ss2);

            if (hasiTunesRecurring) {
                mTvOther.append("\n");
                mTvOther.append(ss3);
            }
            if (hasRecurring) {
                mTvOther.append("\n");
                mTvOther.append(ss4);
                mTvOther.append(ss5);
            }
            if (cancelDate != null && cancelDate.length() > 0) {
                mTvOther.append("\n");
                mTvOther.append(ss6);
                mTvOther.append(cancelDate);
                mTvOther.append(ss7);
            }
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            mTvOther.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    @Override
    public int getItemViewType(int position) {
        // With 3 records, positions 0 to 2 are VIEW_ITEM and position 3 is the footer.
        return (position < mDataset.size() ? VIEW_ITEM:VIEW_Other);
    }

    /**
     * Keeps the given list object itself, so changes the caller makes to it show up after a notify
     * call.
     */
    public PaymentAdapter(Context context, ArrayList<Payment> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }
    /**
     * Leaves mContext null and the list empty, so only the footer shows until mDataset is
     * assigned.
     */
    public PaymentAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_ITEM gets the footer layout and holder.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_payment_record, parent, false);
            vh = new ViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_textview, parent, false);
            vh = new DetaulViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            String internalRefNum = mDataset.get(position).mInternalRefNum;
            String platform = mDataset.get(position).mPlatform;
            String settledDate = mDataset.get(position).mSettledDate;

            String currency = mDataset.get(position).mCurrency;
            String amount = mDataset.get(position).mAmount;

            // A missing currency, including the literal text "null", is dropped; otherwise it is
            // wrapped in parentheses before the amount, so "USD" and "9.99" show as (USD)9.99.
            if (currency == null || currency.isEmpty() || currency.equals("null"))
                currency = "";
            else
                currency = "(" + currency + ")";

            ViewHolder vholder = (ViewHolder) holder;
            vholder.mTVInternalRefID.setText(internalRefNum);
            vholder.mTVPlatform.setText(platform);
            vholder.mTVSettledDate.setText(settledDate);
            vholder.mTVAmount.setText(currency + amount);
        } else {
            DetaulViewHolder vholder = (DetaulViewHolder) holder;
            vholder.setData(hasRecurring, hasiTunesRecurring, cancelRecurringDate, cancelClickableSpan, sendSupportEmailSpan);
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row that getItemViewType reports at position size.
        return mDataset.size() + 1;
    }

    /**
     * Click and long-click callbacks for a row view and its position.
     */
    public interface  OnItemClickListener {
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
    }
}
