/*
 * Sends form-style POST requests and routes each JSON reply to one of three delegate callbacks.
 * Every public send method copies the given NameValuePair list into an ETKeyValuePairList, records
 * a type code in requestType and hands both to postRequest from ConnectionBase. Replies come back
 * either through receiveResponse, keyed by the requestId passed in, or through
 * didConnectionFinished, keyed by the connection's connectionType. Both map 0, 1 and 2 to
 * handleResponse, handleResponseB and handleResponseC.
 */
package com.galtetia.premium.framework.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SendRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    SendTestDelegate delegate;
    /**
     * These are final ints with constant initializers, so they are compile-time constants and can
     * serve as case labels in the switches below.
     */
    final int kSendRequest = 0;
    final int kSendRequestB = 1;
    final int kSendRequestC = 2;
    /**
     * Overwritten by every send call, so it holds only the type of the most recent request, not of
     * any earlier one still in flight.
     */
    int requestType = 0;
    Context context;

    public SendRequest(SendTestDelegate sendTestDelegate) {
        // The delegate also goes to ConnectionBase, since SendTestDelegate extends
        // ConnectionBaseDelegate; the local copy is needed for the three typed callbacks.
        super(sendTestDelegate);
        delegate = sendTestDelegate;
    }

    public void sendRequest(String action, List<NameValuePair> pairs) {
        requestType = kSendRequest;

        ETKeyValuePairList requestData = new ETKeyValuePairList();
        for (NameValuePair pair : pairs) {
            requestData.add(pair.getName(), pair.getValue());
        }
        postRequest(action, requestData, requestType);

        Log.i("SendRequest", "postRequestWithString");
    }

    public void sendLocationRequest(String action, List<NameValuePair> pairs) {
        requestType = kSendRequestB;

        ETKeyValuePairList postData = new ETKeyValuePairList();
        for (NameValuePair pair : pairs) {
            postData.add(pair.getName(), pair.getValue());
        }
        postRequest(action, postData, requestType);

        Log.i("sendLocationRequest", "postRequestWithString");
    }

    public void sendMemberListingRequest(String action, List<NameValuePair> pairs) {
        requestType = kSendRequestC;

        ETKeyValuePairList requestData = new ETKeyValuePairList();
        for (NameValuePair pair : pairs) {
            requestData.add(pair.getName(), pair.getValue());
        }
        postRequest(action, requestData, requestType);

        Log.i("sendMember", "postRequestWithString");
    }

    /**
     * Uses type code 1, the same as sendLocationRequest, so its reply reaches handleResponseB.
     */
    public void sendMemberListingRefreshRequest(String action, List<NameValuePair> pairs) {
        requestType = kSendRequestB;

        ETKeyValuePairList requestData = new ETKeyValuePairList();
        for (NameValuePair pair : pairs) {
            requestData.add(pair.getName(), pair.getValue());
        }
        postRequest(action, requestData, requestType);

        Log.i("sendMemberListing", "postRequestWithString");
    }

    /**
     * Dispatches on the requestId argument rather than the requestType field; an id outside 0 to 2
     * falls to the default branch and is dropped with no callback.
     */
    public void receiveResponse(JSONObject jObject, int requestId) {
        Log.i("SendRequest", "receiveResponse");
        // Concatenating with an empty string turns a null jObject into the text null instead of
        // failing.
        Log.i("SendRequest-jObject", jObject + "");

        switch (requestId) {
            case kSendRequest:
                delegate.handleResponse(jObject);
                break;
            case kSendRequestB:
                delegate.handleResponseB(jObject);
                break;
            case kSendRequestC:
                delegate.handleResponseC(jObject);
                break;
            default:
                break;
        }
    }

    public void errorResponse(int requestId) {
        delegate.errorResponse(requestId);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jObject) {
        Log.w("Chung", "JSON Finish");

        // The cast assumes every finished connection is an ETUrlConnection; any other ETConnection
        // would throw ClassCastException here.
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        switch (urlConnection.connectionType) {
            case kSendRequest:
                delegate.handleResponse(jObject);
                break;
            case kSendRequestB:
                delegate.handleResponseB(jObject);
                break;
            case kSendRequestC:
                delegate.handleResponseC(jObject);
                break;
            default:
                break;
        }
    }

    /**
     * Bitmap results and failures are left to ConnectionBase's own handling; only JSON results are
     * dispatched by type here.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
        super.didConnectionFinished(connection, bitmap);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionErrorType) {
        super.didConnectionFailed(connection, connectionErrorType);
    }

    public interface SendTestDelegate extends ConnectionBaseDelegate {
        void handleResponse(JSONObject jObject);
        void handleResponseB(JSONObject jObject);
        void handleResponseC(JSONObject jObject);
        void errorResponse(int requestId);
    }
}
