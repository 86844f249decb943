/*
 * Binds a list of Payment plans into selectable cards for a two-column RecyclerView. Callers set
 * the public selectedPlan, bestPricePlanNum, popularPlanNum and currency fields and then refresh
 * the adapter, because onBindViewHolder reads them on every bind to set the radio state, the promo
 * label and the price texts. Each card lists the plan's exclusive functions. That list is padded
 * with blank lines to match the count of its row neighbour, so the two cards in a row line up. A
 * tap on a card goes to the Delegate with the card's current position.
 */
package com.galtetia.premium;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.Payment;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Localization.LocalizationHelper;
import com.galtetia.premium.framework.plugin.AutoResizeTextView;

import java.util.ArrayList;

import org.json.JSONException;

@SuppressWarnings({"NullableProblems", "unused"})
public class PaymentPlanAdapter extends RecyclerView.Adapter<PaymentPlanAdapter.ViewHolder> {
    // The two-argument constructor stores the caller's list itself, so later edits to that list
    // show up after a notify call.
    public ArrayList<Payment> mDataset = new ArrayList<>();
    // Only the card at this index has its radio button checked, so moving the selection needs a
    // rebind.
    public int selectedPlan = 0;
    // With the default 0, the first card shows the best-price label until this is set. If it
    // equals popularPlanNum, the best-price text wins.
    public int bestPricePlanNum = 0;
    public int popularPlanNum = 0;
    // Glued directly in front of both the monthly and the total amount, with no space.
    public String currency = "$";
    private Context mContext;

    // Leaves mContext null and the list empty; binding uses each holder's own context, not
    // mContext.
    public PaymentPlanAdapter() {
    }

    // Provide a suitable constructor (depends on the kind of dataset).
    public PaymentPlanAdapter(Context context, ArrayList<Payment> myDataset) {
        mContext = context;
        mDataset = myDataset;
    }

    // Define a delegate.
    public interface Delegate {
        /**
         * position is the holder's layout position at tap time, not the position captured when the
         * card was bound.
         */
        void onItemClick(View view, int position);
    }

    private Delegate mDelegate;

    // Set the delegate.
    public void setDelegateListener(Delegate delegate) {
        mDelegate = delegate;
    }

    // Provide a reference to the views for each data item.
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public LinearLayout mLayoutPaymentPlan;
        public TextView mTVMonth;
        public TextView mTVPromoSentence;
        public TextView mTVAmtPerMth;
        public TextView mTVTotalAmt;
        public AutoResizeTextView mTVExtraPromoteDesc;
        public TextView mTVExclusiveFunctions;
        public AppCompatRadioButton mImageViewSelect;

        public ViewHolder(View v) {
            super(v);
            context = itemView.getContext();
            mLayoutPaymentPlan = v.findViewById(R.id.payment_plan_layout);
            mTVMonth = v.findViewById(R.id.tvMonth);
            mTVPromoSentence = v.findViewById(R.id.tvPromoSentence);
            mTVAmtPerMth = v.findViewById(R.id.tvAmtPerMth);
            mTVTotalAmt = v.findViewById(R.id.tvTotalAmt);

            mTVExtraPromoteDesc = v.findViewById(R.id.tvExtraPromoteDesc);
            mTVExtraPromoteDesc.setMaxLines(99);
            mTVExclusiveFunctions = v.findViewById(R.id.tvExclusiveFunctions);
            mImageViewSelect = v.findViewById(R.id.ivSelect);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_payment_plan, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // get element from your data set at this position
        // replace the contents of the view with that element

        boolean isChinaMainland = false;
        if (AppGlobal.mMember().mCountry != null && !AppGlobal.mMember().mCountry.equals("null")) {
            if (AppGlobal.mMember().mCountry.trim().toLowerCase().equals("tw")) {
                isChinaMainland = true;
            }
        }

        if (selectedPlan == position) {
            holder.mImageViewSelect.setChecked(true);
        } else {
            holder.mImageViewSelect.setChecked(false);
        }

        holder.mTVMonth.setText(mDataset.get(position).mPeriod + holder.context.getResources().getString(R.string.payment_plan_month));

        if (bestPricePlanNum == position || popularPlanNum == position) {
            if (bestPricePlanNum == position) {
                holder.mTVPromoSentence.setText(holder.context.getResources().getString(R.string.best_price_plan_msg));
            } else {
                holder.mTVPromoSentence.setText(holder.context.getResources().getString(R.string.popular_plan_msg));
            }
            holder.mTVPromoSentence.setVisibility(View.VISIBLE);
        } else {
            holder.mTVPromoSentence.setVisibility(View.GONE);
        }

        holder.mTVAmtPerMth.setText(currency + mDataset.get(position).mMonthlyAmount);
        holder.mTVAmtPerMth.setTypeface(null, Typeface.BOLD);
        holder.mTVTotalAmt.setText(holder.context.getResources().getString(R.string.total_amt) + currency + mDataset.get(position).mAmount);

        // Blank text and the literal text "null" count as no description; anything else is parsed
        // as HTML. The else branch clears the text so a recycled holder does not keep an old
        // description.
        if (mDataset.get(position).mExtraPromoteDesc != null
                && !mDataset.get(position).mExtraPromoteDesc.trim().isEmpty()
                && !mDataset.get(position).mExtraPromoteDesc.trim().equals("null")) {
            holder.mTVExtraPromoteDesc.setText(Html.fromHtml(mDataset.get(position).mExtraPromoteDesc));
            holder.mTVExtraPromoteDesc.setVisibility(View.VISIBLE);
        } else {
            holder.mTVExtraPromoteDesc.setText("");
            holder.mTVExtraPromoteDesc.setVisibility(View.GONE);
        }

        // Builds one "- item" line per non-blank entry, joined by newlines. A JSONException on one
        // entry is logged and only that entry is skipped. For example, entries "A", " " and "B"
        // give "- A" and "- B" on two lines.
        String exclusiveFuncs = "";
        if (mDataset.get(position).mExclusiveFunction != null && mDataset.get(position).mExclusiveFunction.length() > 0) {
            for (int i = 0; i < mDataset.get(position).mExclusiveFunction.length(); i++) {
                try {
                    if (!mDataset.get(position).mExclusiveFunction.get(i).toString().trim().isEmpty()) {
                        exclusiveFuncs = exclusiveFuncs + (exclusiveFuncs.isEmpty() ? "" : "\n") + "- " + mDataset.get(position).mExclusiveFunction.get(i).toString().trim();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Padding to same height (2 column)
        int positionWith = position;
        // Even indexes pair with the next item and odd ones with the previous. With 3 plans, 0
        // pairs with 1, 1 pairs with 0, and 2 has no next item so it falls to 1. With one plan, 0
        // gets -1, hence the clamp below.
        if (position % 2 == 0 && mDataset.size() > position + 1) {
            positionWith = position + 1;
        } else {
            positionWith = position - 1;
        }
        // A single plan has no neighbour to match
        if (positionWith < 0) {
            positionWith = position;
        }

        // Counts use the raw array length, blank entries included, so padding follows entry counts
        // rather than printed lines.
        int posFuncCount = (mDataset.get(position).mExclusiveFunction == null ? 0 : mDataset.get(position).mExclusiveFunction.length());
        int posWithFuncCount = (mDataset.get(positionWith).mExclusiveFunction == null ? 0 : mDataset.get(positionWith).mExclusiveFunction.length());
        // Reset first because holders are recycled and an earlier bind may have left the alpha at
        // 0.
        holder.mTVExclusiveFunctions.setAlpha(1);
        if (posFuncCount < posWithFuncCount) {
            if (mDataset.get(position).mExclusiveFunction == null || (mDataset.get(position).mExclusiveFunction != null && mDataset.get(position).mExclusiveFunction.length() == 0)) {
                // Nothing of its own to list, so keep the padding invisible
                holder.mTVExclusiveFunctions.setAlpha(0);
            }

            // Appends one space line per missing entry; for example, 1 own entry against 3 gives
            // two extra lines. With no own entries the text is only padding, so it stays non-empty
            // and VISIBLE but transparent, keeping the card's height.
            for (int i = 0; i < (posWithFuncCount - posFuncCount); i++) {
                exclusiveFuncs = exclusiveFuncs + (exclusiveFuncs.isEmpty() ? "" : "\n") + " ";
            }
        }

        if (!exclusiveFuncs.isEmpty()) {
            // The header format gets an empty argument when the app locale is en_us and the plan
            // period otherwise. Header and list get separate colours and are joined by a newline.
            Spannable spanTxt = new SpannableString(holder.context.getResources().getString(R.string.vip_enjoy_functions, (LocalizationHelper.CurrentAppLocale.toString().toLowerCase().equals("en_us") ? "" : mDataset.get(position).mPeriod)));
            Spannable spanTxtB = new SpannableString(exclusiveFuncs);

            spanTxt.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.payment_plan_other_header_text)),
                    0,
                    spanTxt.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanTxtB.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.context, R.color.payment_plan_other_content_text_hot)),
                    0,
                    spanTxtB.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.mTVExclusiveFunctions.setText(spanTxt);
            holder.mTVExclusiveFunctions.append("\n");
            holder.mTVExclusiveFunctions.append(spanTxtB);
            holder.mTVExclusiveFunctions.setVisibility(View.VISIBLE);
        } else {
            holder.mTVExclusiveFunctions.setVisibility(View.GONE);
        }

        // A listener is attached only if a delegate was set before this bind, so holders bound
        // earlier have none until they are rebound. It is never removed, so a rebound holder keeps
        // any listener it already had.
        if (mDelegate != null) {
            holder.mLayoutPaymentPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Call the delegate method.
                    mDelegate.onItemClick(v, holder.getLayoutPosition());
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
