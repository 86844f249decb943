package com.galtetia.premium;

import androidx.fragment.app.Fragment;

/**
 * Base of the pages that a host shows and hides without destroying them (the main screen's tabs,
 * the chat lists, the listings opened from the drawer). The host calls willBeDisplayed when the
 * page comes to the front and willBeHidden when another page replaces it; re-selecting the page
 * calls goToTop. A page that loads data starts it in willBeDisplayed and stops listening in
 * willBeHidden; refresh drops what it holds and loads it again. A page with nothing to do for one
 * of these keeps the default, which does nothing.
 */
public class BaseFragment extends Fragment {

    public void willBeDisplayed() {
    }

    public void willBeHidden() {
    }

    public void refresh() {
    }

    public void goToTop() {
    }
}
