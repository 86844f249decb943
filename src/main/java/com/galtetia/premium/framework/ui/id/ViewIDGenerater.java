package com.galtetia.premium.framework.ui.id;

import android.view.View;

/**
 * Ids for views made in code: each call gives a new positive id that no resource id uses, so it
 * can be chained in RelativeLayout rules.
 */
public class ViewIDGenerater {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
