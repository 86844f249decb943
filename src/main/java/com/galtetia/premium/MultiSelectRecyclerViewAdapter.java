/*
 * Lists key/value choices in a RecyclerView where several can be selected at once, showing each
 * value and an overlay on selected rows. Selection state is kept in SelectableAdapter. The
 * constructor pre-selects items whose keys appear in a pipe-separated string, and onBindViewHolder
 * reads isSelected for each row. Taps and long presses are passed with their adapter position to
 * the ClickListener given to the constructor. The adapter itself changes selection only in its
 * constructor, never on a tap.
 */
package com.galtetia.premium;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import java.util.regex.Pattern;

public class MultiSelectRecyclerViewAdapter extends SelectableAdapter<MultiSelectRecyclerViewAdapter.ViewHolder> {
    private Context mContext;
    public ETKeyValuePairList mDataset = new ETKeyValuePairList();
    private String typeName;
    private ViewHolder.ClickListener clickListener;
    private int selectedPosition = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        public TextView tvTypeSelect;
        private ClickListener listener;
        private final View selectedOverlay;


        /**
         * The holder registers itself for both kinds of click, so every row forwards its events to
         * the same listener.
         */
        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            tvTypeSelect = itemView.findViewById(R.id.tvTypeSelect);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getAdapterPosition());
            }
        }

        /**
         * Returns the listener's answer, so the listener decides whether the long press is
         * consumed. With no listener it returns false.
         */
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                return listener.onItemLongClicked(getAdapterPosition());
            }
            return false;
        }

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }
    }

    public MultiSelectRecyclerViewAdapter(Context context, ETKeyValuePairList dataset, String type, String selectedTypes, ViewHolder.ClickListener clickListener) {
        mDataset = dataset;
        typeName = type;
        mContext = context;
        this.clickListener = clickListener;
        // A null or blank selection string selects nothing.
        if (selectedTypes!= null && !selectedTypes.trim().isEmpty()) {
            // Pattern.quote is needed because a bare | in a regex is an empty alternation and
            // would split between every character. Example: "Cat| dog|" gives ["Cat", " dog"],
            // because split drops the trailing empty part, and "|" alone gives an empty array.
            String[] selectedItems = selectedTypes.split(Pattern.quote("|"));
            if(selectedItems.length>0) {
                for (int i = 0; i < mDataset.size(); i++) {
                    for(int j = 0; j < selectedItems.length; j++) {
                        // Matching uses the trimmed, lower-cased key, so with keys cat, Dog and
                        // bird the example above selects items 0 and 1. The break means each item
                        // is toggled at most once, so a key listed twice does not undo itself.
                        if (!selectedItems[j].trim().isEmpty() && ((ETKeyValuePair) mDataset.get(i)).key.toString().toLowerCase().equals(selectedItems[j].trim().toLowerCase())) {
                            toggleSelection(i);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * No parent is passed to inflate, so the item layout's own layout_ attributes are not applied
     * and the row gets the layout manager's default layout params.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_type_multi_select,
                        null);
        // create ViewHolder
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {

        // - get data from your itemsData at this position
        // - replace the contents of the view with that itemsData
        String strType = ((ETKeyValuePair) mDataset.get(position)).value.toString();

        vh.tvTypeSelect.setText(strType);
        // INVISIBLE, unlike GONE, keeps the overlay's space. Both states are set because rows are
        // reused.
        vh.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
