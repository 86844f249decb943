package com.galtetia.premium.tindercard;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The card deck. Layout, flinging, onFlingListener, OnItemClickListener, getTopCardListener and
 * the styleable attributes (rotation_degrees, min_adapter_stack, max_visible) all come from the
 * Swipecards library's view. This adds the one thing the library lacks: a finger going down on
 * the top card is reported to the hosting screen when it implements
 * FlingCardListener.ActionDownInterface.
 */
public class SwipeFlingAdapterView extends com.lorentzos.flingswipe.SwipeFlingAdapterView {

    public SwipeFlingAdapterView(Context context) {
        super(context);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeFlingAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View topCard = getSelectedView();
            if (topCard != null) {
                Rect bounds = new Rect();
                topCard.getHitRect(bounds);
                if (bounds.contains((int) ev.getX(), (int) ev.getY())) {
                    FlingCardListener.ActionDownInterface host = findActionDownInterface(getContext());
                    if (host != null) {
                        host.onActionDownPerform();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Views are inflated with the activity, or a wrapper around it, as their context.
     */
    private static FlingCardListener.ActionDownInterface findActionDownInterface(Context context) {
        while (context != null) {
            if (context instanceof FlingCardListener.ActionDownInterface) {
                return (FlingCardListener.ActionDownInterface) context;
            }
            if (!(context instanceof ContextWrapper)) {
                break;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
