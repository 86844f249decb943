/*
 * Shows a single-choice list of key/value pairs as rows with a label and a radio button, and
 * returns the choice to the calling activity. onBindViewHolder checks the row whose key matches
 * typeKey, ignoring case. A click on a radio button puts typeName, the value and the key into a
 * result Intent and finishes the host activity. A row click reaches that path only when an
 * OnItemClickListener is set, because the row handler notifies the listener and then clicks the
 * radio button.
 */
package com.galtetia.premium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtetia.premium.framework.connection.ETKeyValuePair;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.ViewHolder> {
    /**
     * The context is taken from the item view and later cast to Activity, so rows must be inflated
     * under an Activity context.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final Context context;
        private TextView mTVTypeSelect;
        private RadioButton mRBSelect;
        public ViewHolder(View v) {
            super(v);
            this.context = itemView.getContext();
            mTVTypeSelect = (TextView) v.findViewById(R.id.tvTypeSelect);
            mRBSelect = (RadioButton)v.findViewById(R.id.rbSelect);
        }
    }

    private Context mContext;
    public ETKeyValuePairList mDataset = new ETKeyValuePairList();
    private OnItemClickListener mOnItemClickListener;
    private String typeName;
    private String typeKey;
    private int selectedPosition = 0;

    public TypeAdapter(){}

    public TypeAdapter(Context context, ETKeyValuePairList valPairList, String typeName, String typeKey)
    {
        this.mContext = context;
        this.mDataset = valPairList;
        this.typeName = typeName;
        this.typeKey = typeKey;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mOnItemClickListener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_type_select, parent, false);
        final ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        String type = mDataset.get(position).value.toString();

        // The row click and long-click handlers are attached only if a listener was set before
        // binding. Without one, tapping the row outside the radio button does nothing.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener
            (){
                @Override
                public void onClick(View v) {
                    // The position is read from the holder at click time rather than taken from
                    // the bound parameter, so it gives the row's current layout position.
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                    // Simulate a click on the radio button so that any onCheckChange listeners attached to it will be notified
                    holder.mRBSelect.performClick();
                }
            });

            holder.itemView.
                    setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int position = holder.getLayoutPosition();
                            mOnItemClickListener.onItemLongClick(holder.itemView, position);
                            // Returning false reports the long press as not consumed.
                            return false;
                        }
                    });
        }

        holder.mTVTypeSelect.setText(type);
        // A row whose value equals the dun_custMsg string, ignoring case, is drawn in red. Every
        // other row is set back to the primary color, which is needed because recycled holders
        // keep the color of the row they last showed.
        if (type.equalsIgnoreCase(mContext.getResources().getString(R.string.dun_custMsg))) {
            holder.mTVTypeSelect.setTextColor(Color.RED);
        } else {
            holder.mTVTypeSelect.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
        }

        // The item is checked when its key matches the current type key
        holder.mRBSelect.setChecked(mDataset.get(position).key.toString().toLowerCase().equals(typeKey.toLowerCase()));
        // The position stored as a tag is read back by the radio listener into selectedPosition.
        holder.mRBSelect.setTag(position);

        holder.mRBSelect.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every visible row before the activity finishes.
                selectedPosition =(Integer) v.getTag();
                notifyDataSetChanged();
                Intent data = new Intent();
                data.putExtra("typeName", typeName);
                // An entry with an empty key returns an empty typeVal instead of its label. For
                // example, the entry TypeSelectionActivity adds with key "" and emptySelectionVal
                // as its value yields typeVal "" and typeKey "".
                data.putExtra("typeVal", mDataset.get(position).key.toString().isEmpty() ? "" : mDataset.get(position).value.toString());
                data.putExtra("typeKey", mDataset.get(position).key.toString());
                ((Activity)holder.context).setResult(Activity.RESULT_OK, data);
                ((Activity)holder.context).finish();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }
}
