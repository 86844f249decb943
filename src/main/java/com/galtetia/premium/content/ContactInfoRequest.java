/*
 * Sends the user's social contact handles to the server and fetches them back, reporting through a
 * Delegate. UpdateContactInfo and GetContactInfo post with a connection type that
 * didConnectionFinished later reads from the ETUrlConnection to pick the handler. Success requires
 * a resultDict whose result is "1". Otherwise, or on a JSON error or a transport failure,
 * didContactInfoRequest_Error is called.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoRequest
        extends ConnectionBase
        implements ETConnection.ETConnectionListener {
    public static final int ContactInfoRequestType_Update = 1;
    public static final int ContactInfoRequestType_Get = 2;
    private Context mContext;
    public ContactInfoRequest.Delegate mDelegate;

    public ContactInfoRequest(Context context) {
        this.mContext = context;
    }

    /**
     * Each handle is posted under its own field name; the literal type 1 must stay equal to
     * ContactInfoRequestType_Update for the reply to reach the update callback.
     */
    public void UpdateContactInfo(String Facebook, String whatsApp, String weChat, String line, String weibo, String instagram) {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        postValues.add("Facebook", Facebook);
        postValues.add("whatsApp", whatsApp);
        postValues.add("weChat", weChat);
        postValues.add("line", line);
        postValues.add("weibo", weibo);
        postValues.add("instagram", instagram);

        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/ContactInfo/Edit", postValues, 1);
    }

    public void GetContactInfo() {
        ETKeyValuePairList postValues = new ETKeyValuePairList();
        super.postRequestWithAuth(AppGlobal.Server_Api + "/api/ContactInfo/Get", postValues, ContactInfoRequestType_Get);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject responseDict) {
        // Selects the success callback and is also passed to the delegate as the first int
        // argument of an error.
        int ConnectionType = ((ETUrlConnection) connection).connectionType;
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
                // From here the server's message replaces the localized default, and it is empty
                // when the server sends none.
                errorMessage = resultDict.optString("message", "");
                if (result.equals("1"))
                {
                    switch (ConnectionType)
                    {
                        // An update success hands the server message to the delegate.
                        case ContactInfoRequestType_Update:
                            this.mDelegate.didContactInfoRequest_UpdateFinished(errorMessage);
                            return;

                        case ContactInfoRequestType_Get:
                            // optJSONObject returns null instead of throwing when contactData is
                            // absent, and that null goes straight to the Member constructor.
                            JSONObject contactData = resultDict.optJSONObject("contactData");
                            Member memberInfo = new Member(contactData);
                            this.mDelegate.didContactInfoRequest_GetFinished(memberInfo);
                            return;
                    }
                    // A result of "1" with an unrecognized type returns without any callback.
                    return;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (this.mDelegate != null) {
            this.mDelegate.didContactInfoRequest_Error(this, ConnectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Transport failure: the connection's own errorType is forwarded instead of
        // DataReturnZero.
        int ConnectionType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = "連線失敗, 請稍後再試.";

        if (this.mContext != null)
        {
            errorMessage = this.mContext.getResources().getString(R.string.Connection_Fail_Message);
        }
        if (this.mDelegate != null) {
            this.mDelegate.didContactInfoRequest_Error(this, ConnectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }

    public interface Delegate {
        void didContactInfoRequest_UpdateFinished(String message);
        void didContactInfoRequest_GetFinished(Member user);
        /**
         * errorType carries the connection type code and errorType2 the kind of failure.
         */
        void didContactInfoRequest_Error(ContactInfoRequest contactInfoRequest, int errorType, String error, ETConnection.ConnectionErrorType errorType2, int connectionResponseCode);
    }
}
