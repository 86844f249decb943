/*
 * Callback interface that receives an updated unread count as an int.
 */
package com.galtetia.premium;

public interface NoticeUnreadCountListener {
    public void didUnreadCountUpdate(int count);
}
