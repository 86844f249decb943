package com.galtetia.premium.framework.connection;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * One exchange with the server and the way its outcome is reported.
 */
public abstract class ETConnection {

    public enum ConnectionErrorType {
        NoNetwork,
        TimeOut,
        JSONParseError,
        ErrorResponse,
        DataReturnZero,
        TokenMissing,
        TokenRefreshError
    }

    public interface ETConnectionListener {
        void didConnectionFinished(ETConnection connection, JSONObject jsonObject);

        void didConnectionFinished(ETConnection connection, Bitmap bitmap);

        void didConnectionFailed(ETConnection connection, ConnectionErrorType errorType);
    }

    /**
     * The HTTP status of the reply; 0 when no reply came.
     */
    public int connectionResponseCode;

    /**
     * The first number of the "(Error: a:b:c:d:e)" suffix that AppGlobal shows.
     */
    public static int getErrorCode(ConnectionErrorType errorType) {
        return errorType == null ? 0 : errorType.ordinal() + 1;
    }
}
