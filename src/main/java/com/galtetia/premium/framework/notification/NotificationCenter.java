package com.galtetia.premium.framework.notification;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * In-process notifications between screens: an observer registers for a NotificationID and is
 * called at once, on the posting thread, with every Notification posted under that id. Observers
 * are held weakly, so a screen that never removes itself does not stay alive through this class.
 */
public class NotificationCenter {

    public enum NotificationID {
        CLOSE_FULL_PHOTO_DIALOG,    // FullPhotoDialogActivity closed or left; SplashActivity goes on
        FINISH_ACTIVITY,            // the chat detail screen closes (info: null)
        MEMBER_REPORT,              // a member was reported (info: the member's pkey)
        ADD_CHAT,                   // a chat was started (info: the member's randomKey)
        REMOVE_BOOKMARK,            // a bookmark was removed (info: the member's pkey)
        BLOG_LIKE_ADDED,            // a blog post was liked (info: the post's pkey)
        BLOG_ADDED,                 // a blog post was added (info: null)
        BLOG_REMOVED                // a blog post was removed (info: the post's pkey)
    }

    public interface Notifiable {
        void onNotification(Notification notification);
    }

    public static class Notification {
        private final Object mSender;
        private final NotificationID mId;
        private final Object mInfo;

        public Notification(Object sender, NotificationID id, Object info) {
            mSender = sender;
            mId = id;
            mInfo = info;
        }

        public Object getSender() {
            return mSender;
        }

        public NotificationID getId() {
            return mId;
        }

        public Object getInfo() {
            return mInfo;
        }
    }

    private static NotificationCenter sSingleton;

    private final Map<NotificationID, List<WeakReference<Notifiable>>> mObservers = new EnumMap<NotificationID, List<WeakReference<Notifiable>>>(NotificationID.class);

    public static synchronized NotificationCenter singleton() {
        if (sSingleton == null) {
            sSingleton = new NotificationCenter();
        }
        return sSingleton;
    }

    /**
     * Adding the same observer twice for one id keeps one registration.
     */
    public synchronized void addObserver(NotificationID id, Notifiable observer) {
        List<WeakReference<Notifiable>> list = mObservers.get(id);
        if (list == null) {
            list = new ArrayList<WeakReference<Notifiable>>();
            mObservers.put(id, list);
        }
        for (Iterator<WeakReference<Notifiable>> it = list.iterator(); it.hasNext(); ) {
            Notifiable registered = it.next().get();
            if (registered == null) {
                it.remove();
            } else if (registered == observer) {
                return;
            }
        }
        list.add(new WeakReference<Notifiable>(observer));
    }

    /**
     * Removes the observer from every id.
     */
    public synchronized void removeObserver(Notifiable observer) {
        for (List<WeakReference<Notifiable>> list : mObservers.values()) {
            for (Iterator<WeakReference<Notifiable>> it = list.iterator(); it.hasNext(); ) {
                Notifiable registered = it.next().get();
                if (registered == null || registered == observer) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Calls every observer of the id now. The list is copied first, so an observer may add or
     * remove observers from its callback.
     */
    public void postNotification(Object sender, NotificationID id, Object info) {
        List<Notifiable> targets = new ArrayList<Notifiable>();
        synchronized (this) {
            List<WeakReference<Notifiable>> list = mObservers.get(id);
            if (list != null) {
                for (Iterator<WeakReference<Notifiable>> it = list.iterator(); it.hasNext(); ) {
                    Notifiable registered = it.next().get();
                    if (registered == null) {
                        it.remove();
                    } else {
                        targets.add(registered);
                    }
                }
            }
        }
        Notification notification = new Notification(sender, id, info);
        for (Notifiable observer : targets) {
            observer.onNotification(notification);
        }
    }
}
