package com.galtetia.premium.framework.connection;

import com.galtetia.premium.framework.connection.authorization.TokenHelper;

/**
 * Runs a connection off the main thread. The Authorization header is taken here, on the caller's
 * thread, so a token cleared right after the call (as Logout does) is still the one sent.
 */
public class ConnectionThread {

    public static void runConnectionInNewThread(ConnectionBase request, ETConnection connection) {
        final ETUrlConnection urlConnection = (ETUrlConnection) connection;
        if (urlConnection.withAuth && TokenHelper.Selected_TokenInfo != null) {
            urlConnection.authorization = TokenHelper.Selected_TokenInfo.authorizationString();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                urlConnection.run();
            }
        }).start();
    }
}
