/*
 * Sends one POST to the account GetIP endpoint and hands the outcome to the delegate as display
 * text. A failure becomes "Error:" followed by the error type, and a JSON reply becomes
 * "Finished:" followed by the whole response. Bitmap replies and receiveResponse are ignored.
 */
package com.galtetia.premium.content.webView.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.Global.DeviceInfo;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;

import org.json.JSONObject;

public class TestRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Receives one text result per request, whether the connection failed or finished.
     */
    public interface TestRequestDelegate {
        public void didTestRequestFinish(TestRequest request, String ip);
    }

    private TestRequestDelegate _delegate;

    public TestRequest(TestRequestDelegate delegate) {
        _delegate = delegate;
    }

    public void receiveResponse(JSONObject response, int connectionType) {

    }

    /**
     * Tag passed to postRequest for this request; the callbacks here never read it back, since
     * only one request kind exists.
     */
    private static final int kRequestTest = 1;

    public void doTestRequest(Context context) {

        ETKeyValuePairList parameters = new ETKeyValuePairList();
        // Sends true only when the running package name matches the given one, ignoring case.
        parameters.add("ByNewApp", context.getPackageName().equalsIgnoreCase("com.galtetia.app01"));
        parameters.add("AppVersion", DeviceInfo.getVersionName(context));

        String url = AppGlobal.Server_Api + "/api/Account/GetIP";
        this.postRequest(url, parameters, kRequestTest);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        _delegate.didTestRequestFinish(this, "Error:\n" + errorType);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        _delegate.didTestRequestFinish(this, "Finished:\n" + response.toString());
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }
}
