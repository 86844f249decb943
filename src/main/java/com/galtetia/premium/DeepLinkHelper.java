package com.galtetia.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

/**
 * Opens the app's deep links natively. A link is twodate://app/link/<page>[?query], the same link
 * web mode opens as Server_App + "/<page>"; its first path part names the main screen's tab:
 * YesNo, Member (e.g. Member/Listing), Chat, Blog or BrowseRecord. deepLinkCome keeps the link
 * until the main screen (DemoActivity) is up and signed in; its onResume then calls
 * startDeepLinkAction, which shows that tab.
 */
public class DeepLinkHelper {
    public static final String Link_Prefix = "twodate://app/link";

    private static DeepLinkHelper sDeepLinkHelper;
    /** First path part of the link that waits for the main screen, or null. */
    private String mPendingPage;

    public static DeepLinkHelper SharedHelper(Context context) {
        if (sDeepLinkHelper == null) {
            sDeepLinkHelper = new DeepLinkHelper();
        }
        return sDeepLinkHelper;
    }

    /**
     * Keeps an app link for the main screen. When a main screen is already open, it is brought
     * back to the front (where the link is acted on) and the calling screen closes: true is
     * returned, as navigation is done. Otherwise false: the caller goes on with its start (login),
     * which leads to the main screen. Other URLs are not app links: false.
     */
    public boolean deepLinkCome(Activity activity, String url) {
        if (url == null || !url.toLowerCase().startsWith(Link_Prefix)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        path = path == null ? "" : path.replaceFirst("(?i)^/link/?", "");
        int slash = path.indexOf('/');
        mPendingPage = (slash < 0 ? path : path.substring(0, slash)).toLowerCase();

        DemoActivity mainScreen = DemoActivity.sMainContentActivity;
        if (mainScreen != null && !mainScreen.isFinishing() && !mainScreen.isDestroyed()) {
            Intent intent = new Intent(activity, DemoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }

    /**
     * Shows the tab of the waiting link and returns its position, or 0 when no link waits or
     * its page is not a tab. The link is used once.
     */
    public int startDeepLinkAction(DemoActivity activity, AHBottomNavigation bottomNavigation) {
        String page = mPendingPage;
        mPendingPage = null;
        if (page == null) {
            return 0;
        }
        int tab;
        switch (page) {
            case "yesno":
                tab = DemoActivity.Function_Type_YesNo;
                break;
            case "member":
                tab = DemoActivity.Function_Type_Member;
                break;
            case "chat":
                tab = DemoActivity.Function_Type_Chat;
                break;
            case "blog":
                tab = DemoActivity.Function_Type_Blog;
                break;
            case "browserecord":
                tab = DemoActivity.Function_Type_BrowseRecord;
                break;
            default:
                return 0;
        }
        bottomNavigation.setCurrentItem(tab);
        return tab;
    }
}
