package com.galtetia.premium.tindercard;

import android.view.View;

/**
 * The top card's touch listener is the Swipecards library's (selectLeft, selectRight and the
 * fling itself); SwipeFlingAdapterView.getTopCardListener() hands it out. This adds the callback
 * the library lacks: SwipeFlingAdapterView calls ActionDownInterface.onActionDownPerform on the
 * screen hosting the deck when a finger goes down on the top card.
 */
public class FlingCardListener extends com.lorentzos.flingswipe.FlingCardListener {

    public FlingCardListener(View frame, Object itemAtPosition, float rotation_degrees, FlingListener flingListener) {
        super(frame, itemAtPosition, rotation_degrees, flingListener);
    }

    public interface ActionDownInterface {
        void onActionDownPerform();
    }
}
