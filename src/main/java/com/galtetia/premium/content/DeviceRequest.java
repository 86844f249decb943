/*
 * Registers the device's push token and install details with the server, one request at a time.
 * UpdateDeviceToken gathers install-referrer values, an optional Facebook deferred deep link and
 * device and version info. It posts them with authorization only when TokenHelper has a selected
 * token. The mIsUpdatingToken flag set there is cleared by didConnectionFinished and
 * didConnectionFailed, which report success or error to mDelegate.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.text.TextUtils;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;
import com.galtetia.premium.framework.connection.authorization.TokenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequest
        extends ConnectionBase
        implements ETConnection.ETConnectionListener
{

    private static final int DeviceRequestType_UpdateDeviceToken = 1;
    private Context mContext;
    public Delegate mDelegate;
    private boolean mIsUpdatingToken = false;
    /**
     * Handed to the success callback as memberPkey.
     */
    private String mUpdatingMemberPkey = "";

    public DeviceRequest(Context context)
    {
        this.mContext = context;
    }


    public interface Delegate
    {
        void didDeviceRequest_UpdateDeviceTokenFinished(DeviceRequest deviceRequest, String memberPkey);

        void didDeviceRequest_Error(DeviceRequest deviceRequest, int connectionType, String error, ETConnection.ConnectionErrorType errorType, int connectionResponseCode);
    }

    public void UpdateDeviceToken(String deviceToken, Context context)
    {
        // Calls made while one is in flight are dropped, not queued. The flag clears once the
        // server responds or on a transport failure.
        if (this.mIsUpdatingToken) {
            return;
        }
        this.mIsUpdatingToken = true;

        ETKeyValuePairList postValues = new ETKeyValuePairList();

        // InstallReferrerHelper adds its own fields to postValues ahead of the device fields.
        InstallReferrerHelper.addValue(context, postValues);

        // fbReferrer is sent only when a deferred deep link is stored; the link is read through
        // mContext, while the device fields use the context argument.
        if (!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(this.mContext))) {
            postValues.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(this.mContext));
        }
        postValues.add("deviceToken", deviceToken);
        postValues.add("versionCode", Integer.valueOf(DeviceInfo.getVersionCode(context)));
        postValues.add("versionName", DeviceInfo.getVersionName(context));
        postValues.add("vendorID", DeviceInfo.getVentorID());
        postValues.add("osType", "Android");
        postValues.add("osVersion", DeviceInfo.getDeviceOSVersion());
        postValues.add("deviceModel", DeviceInfo.getDeviceName());

        // With a selected token the request is sent through the authorized helper; without one it
        // goes out through plain postRequest.
        if (TokenHelper.Selected_TokenInfo != null) {
            super.postRequestWithAuth(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken", postValues, 1);
        } else {
            super.postRequest(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken", postValues, 1);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject responseDict)
    {
        int ConnectionType = ((ETUrlConnection)connection).connectionType;
        String errorMessage = "連線失敗, 請稍後再試.";
        if (this.mContext != null) {
            errorMessage = this.mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        try
        {
            if (responseDict.has("resultDict"))
            {
                JSONObject resultDict = responseDict.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                errorMessage = resultDict.optString("message", "");
                if (result.equals("1"))
                {
                    // The flag is cleared before calling the delegate, so the callback can start
                    // another update without it being dropped.
                    if (((ETUrlConnection)connection).connectionType == DeviceRequestType_UpdateDeviceToken) {
                        this.mIsUpdatingToken = false;
                        this.mDelegate.didDeviceRequest_UpdateDeviceTokenFinished(this, this.mUpdatingMemberPkey);
                    }
                    return;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A non-success reply or a parse error also clears the flag so later calls are not
        // blocked, then reports DataReturnZero.
        this.mIsUpdatingToken = false;
        if (this.mDelegate != null) {
            this.mDelegate.didDeviceRequest_Error(this, ConnectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }


    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType)
    {
        int ConnectionType = ((ETUrlConnection)connection).connectionType;
        String errorMessage = "連線失敗, 請稍後再試.";
        if (this.mContext != null) {
            errorMessage = this.mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        // Clearing the flag here as well means a transport failure leaves no later update blocked.
        this.mIsUpdatingToken = false;
        if (this.mDelegate != null) {
            this.mDelegate.didDeviceRequest_Error(this, ConnectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }
}
