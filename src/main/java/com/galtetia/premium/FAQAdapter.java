/*
 * Turns a flat FAQ list into RecyclerView rows that mix category headers with questions. An entry
 * whose mQuestion is null is a category header; any other entry is a question. getItemViewType
 * picks the type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in
 * the text. For question rows, it also hides the divider before a new category and attaches a
 * click handler that forwards to the listener given to setOnItemClickListener.
 */
package com.galtetia.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.content.FAQ;

import java.util.ArrayList;

public class FAQAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values getItemViewType returns and onCreateViewHolder compares against.
     */
    public static final int VIEW_Category = 1;
    public static final int VIEW_Question = 2;

    /**
     * The two-argument constructor replaces this with the caller's list; the no-argument
     * constructor keeps this empty list.
     */
    public ArrayList<FAQ> mDataset = new ArrayList<FAQ>();

    /**
     * Holder for category header rows, showing the entry's mCategory.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public TextView mTVCategory;
        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            mTVCategory = (TextView) itemView.findViewById(R.id.tvCategory);

        }
    }

    /**
     * Holder for question rows: the question text and the divider below it.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        private final Context context;
        public LinearLayout mLQuestion;
        public View mVDivider;
        public TextView mTVQuestion;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            mLQuestion= (LinearLayout) itemView.findViewById(R.id.question_layout);
            mVDivider = itemView.findViewById(R.id.vDivider);
            mTVQuestion = (TextView) itemView.findViewById(R.id.tvQuestion);

        }
    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    /**
     * Optional; while it is null, question rows are bound without a click handler.
     */
    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
    private Context mContext;

    public FAQAdapter() {
    }

    public FAQAdapter(Context context, ArrayList<FAQ> dataset) {

        mContext = context;
        mDataset = dataset;

    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view

        if (viewType == VIEW_Category) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_faq_category,parent, false);
            return new ViewHolder(v);
        }
        else {
            // Any viewType other than VIEW_Category gets the question layout.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_faq_question,parent, false);
            return new QuestionViewHolder(v);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // For example, the list [category A, q1, q2, category B, q3] gives the types 1, 2, 2, 1,
        // 2.
        return (mDataset.get(position).mQuestion==null) ? VIEW_Category : VIEW_Question;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The branch is chosen by holder class, which matches the view type because
        // onCreateViewHolder pairs each type with its holder.
        if(holder instanceof ViewHolder){
            ((ViewHolder) holder).mTVCategory.setText(mDataset.get(position).mCategory);
        }
        else {
            // In the example list, q2 at position 2 hides its divider because position 3 is a
            // category, while q3, the last item, fails the bounds check and keeps its divider
            // visible.
            final RecyclerView.ViewHolder vh = holder;
            ((QuestionViewHolder) vh).mTVQuestion.setText(mDataset.get(position).mQuestion);

            // hide the divider when the next item starts a new category
            if((position < mDataset.size()-1)&&(mDataset.get(position+1).mQuestion == null)){
                ((QuestionViewHolder) vh).mVDivider.setVisibility(View.GONE);
            }
            else {
                ((QuestionViewHolder) vh).mVDivider.setVisibility(View.VISIBLE);
            }
            // The handler is attached only if a listener exists at bind time, so a listener set
            // later affects only rows bound after that.
            if(mOnItemClickListener != null){
                ((QuestionViewHolder) vh).itemView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not captured at bind time,
                        // because the row may have moved since it was bound.
                        int position = vh.getLayoutPosition();
                        mOnItemClickListener.onItemClick(vh.itemView,position);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
