/*
 * Keeps a process-wide list of caught exceptions and persists it as one SharedPreferences string.
 * addException appends a log and schedules a background save unless one is already scheduled.
 * hasNewException makes that save write once more when more logs arrived first. Logs are joined as
 * JSON texts separated by "||" and split on that separator when loaded. After a successful upload
 * result, logs marked exSent are removed and the list is saved again. Methods that read or change
 * the list lock the helper instance.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galtetia.premium.MyApplication;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class AppExceptionLogHelper implements AppExceptionLogRequest.AppExceptionLogRequestDelegate {

    private static AppExceptionLogHelper sAppExceptionLogHelper;

    private Context mContext;

    private boolean isSaving = false;
    private boolean hasNewException = false;
    private boolean isUploading = false;
    private ArrayList<AppExceptionLog> mAppExceptionLogs = new ArrayList<>();

    private AppExceptionLogRequest mAppExceptionLogRequest;

    private static final String Flag_AppExceptionLogs = "Flag_AppExceptionLogs";
    private static final String Split_AppExceptionLogs = "||";

    public static AppExceptionLogHelper SharedHelper() {
        // Creates the single shared instance lazily on first call.
        if (sAppExceptionLogHelper == null) {
            sAppExceptionLogHelper = new AppExceptionLogHelper();
        }
        return sAppExceptionLogHelper;
    }

    public AppExceptionLogHelper() {
        mAppExceptionLogRequest = new AppExceptionLogRequest();
        // Upload results come back to this helper through the request's delegate.
        mAppExceptionLogRequest.mDelegate = this;
    }

    //===================
    //! exception log helper

    public void setContext(Context context) {
        this.mContext = context;
    }

    private Context getContext() {
        // Falls back to the app's current activity; a null result makes saving and loading do
        // nothing.
        if (mContext != null) {
            return mContext;
        }

        if (MyApplication.getApplication().mCurrentActivity != null) {
            return MyApplication.getApplication().mCurrentActivity;
        }

        return null;
    }

    public synchronized void addException(String url, Exception ex) {
        AppExceptionLog tNewLog = new AppExceptionLog();
        // Millisecond timestamp in the device's default time zone.
        tNewLog.exDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // toString on a Class gives "class " followed by the fully qualified name.
        tNewLog.exType = ex.getClass().toString();
        tNewLog.exDetails = Log.getStackTraceString(ex);
        tNewLog.exURL = url;
        tNewLog.appVersion = ETUrlConnection.sAppVersion;
        tNewLog.osVersion = ETUrlConnection.sDeviceOSVersion;
        mAppExceptionLogs.add(tNewLog);

        // Cleared at once when a save starts now; if a save is already scheduled it stays true, so
        // that save writes a second time.
        hasNewException = true;
        if (hasNewException) {
            if (!isSaving) {
                hasNewException = false;
                isSaving = true;
                // Runs the write off the caller's thread; it takes the helper's lock so the list
                // cannot change while being serialized.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (AppExceptionLogHelper.this) {
                            saveAppExceptionLog();
                            isSaving = false;
                        }
                    }
                });
            }
        }
    }

    private void saveAppExceptionLog() {
        if (getContext() == null) {
            return;
        }

        // Reads and writes the same private file and key as loadAppExceptionLog.
        SharedPreferences sharedPref = getContext().getSharedPreferences("2Date", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(Flag_AppExceptionLogs, toSaveString());
        // apply commits to memory now and writes to disk asynchronously.
        editor.apply();

        if (hasNewException) {
            hasNewException = false;
            saveAppExceptionLog();
        }
    }

    public synchronized void loadAppExceptionLog() {
        if (getContext() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("2Date", Context.MODE_PRIVATE);
        if (sharedPreferences.contains(Flag_AppExceptionLogs)) {
            // Replaces the in-memory list, so logs added before loading and not yet saved are
            // dropped from memory.
            mAppExceptionLogs = toArrayList(sharedPreferences.getString(Flag_AppExceptionLogs, ""));
        } else {
            mAppExceptionLogs = new ArrayList<>();
        }
    }

    public synchronized String toSaveString() {
        // An empty list is stored as "", which toArrayList turns back into an empty list; two logs
        // give "{...}||{...}".
        if (mAppExceptionLogs.size() == 0) {
            return "";
        }

        String tResult = "";

        for (int i = 0; i < mAppExceptionLogs.size(); i++) {
            AppExceptionLog aLog = mAppExceptionLogs.get(i);
            if (aLog == null) {
                continue;
            }

            tResult += (tResult.isEmpty() ? "" : Split_AppExceptionLogs) + aLog.toJSONString();
        }

        return tResult;
    }

    public ArrayList<AppExceptionLog> toArrayList(String tJsonString) {
        ArrayList<AppExceptionLog> tResult = new ArrayList<>();

        if (!tJsonString.isEmpty()) {
            // Pattern.quote is needed because "|" is regex alternation; unquoted, "||" would match
            // the empty string everywhere.
            String[] tSplits = tJsonString.split(Pattern.quote(Split_AppExceptionLogs));
            for (int i = 0; i < tSplits.length; i++) {
                // Pieces that fail to parse are skipped silently.
                try {
                    tResult.add(new AppExceptionLog(tSplits[i]));
                } catch (Exception ex) {
                }
            }
        }
        return tResult;
    }

    public void LogInfo() {
        Log.e("DevTest", "LogException:" + toSaveString());
    }

    public synchronized void uploadExceptionLogData() {
        // Nothing happens when the list is empty, a previous upload is still in flight, or no
        // token is selected for the authorized request.
        if (mAppExceptionLogs.size() == 0 || isUploading) {
            return;
        }

        if (TokenHelper.Selected_TokenInfo == null) {
            return;
        }

        // Cleared only in didAddExceptionLogFinished.
        isUploading = true;

        // Recreated with this helper as delegate if it was lost.
        if (mAppExceptionLogRequest == null) {
            mAppExceptionLogRequest = new AppExceptionLogRequest();
            mAppExceptionLogRequest.mDelegate = this;
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    @Override
    public synchronized void didAddExceptionLogFinished(boolean isSuccess) {
        // On failure every log is kept and nothing is saved.
        isUploading = false;
        if (isSuccess) {
            for (int i = 0; i < mAppExceptionLogs.size(); i++) {
                AppExceptionLog aExceptionLog = mAppExceptionLogs.get(i);
                // Only logs packed into the upload are removed, so ones added since stay; i--
                // keeps the index on the element that slid into place.
                if (aExceptionLog.exSent) {
                    mAppExceptionLogs.remove(aExceptionLog);
                    i--;
                }
            }
            saveAppExceptionLog();
        }
    }
}
