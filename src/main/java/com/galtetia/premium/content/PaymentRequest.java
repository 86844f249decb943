/*
 * Issues three authenticated POSTs about payments (payment history, plan listing and cancelling
 * recurring billing) and turns each JSON reply into a call on mGetListDelegate. Each public method
 * posts with its own type code. didConnectionFinished reads that code back from the
 * ETUrlConnection and switches on it to parse the matching payload into Payment objects. A reply
 * without result "1", a parse failure or a failed connection is reported through
 * didPaymentRequest_Error, together with the HTTP response code.
 */
package com.galtetia.premium.content;

import android.content.Context;

import com.galtetia.premium.R;
import com.galtetia.premium.content.global.AppGlobal;
import com.galtetia.premium.framework.connection.ConnectionBase;
import com.galtetia.premium.framework.connection.ETConnection;
import com.galtetia.premium.framework.connection.ETKeyValuePairList;
import com.galtetia.premium.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
	private Context mContext;

	public PaymentRequest(Context context) {
		mContext = context;
	}
	
	/******
	 * variable
	******/
	public GetListDelegate mGetListDelegate;
	/**
	 * connectionType values the callbacks switch on; each public method posts with one of them.
	 */
	public static final int PaymentRequestType_GetList = 1;
	public static final int PaymentRequestType_CancelRecurring = 2;
	public static final int PaymentRequestType_GetPlanList = 3;

	/******
	 * public method
	 ******/
	public void getPlantList(String appVersion, String packageName) {
		ETKeyValuePairList params = new ETKeyValuePairList();
		params.add("AppVersion", appVersion);
		params.add("PackageName", packageName);
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/PlanListing", params, PaymentRequestType_GetPlanList);
	}
	
	public void getList() {
		ETKeyValuePairList params = new ETKeyValuePairList();
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/Listing", params, PaymentRequestType_GetList);
	}
	
	/**
	 * Takes no arguments; on success the delegate receives the server's message through
	 * didPaymentRequest_CancelRecurringFinished.
	 */
	public void doCancelRecurring() {
		ETKeyValuePairList params = new ETKeyValuePairList();
		this.postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/CancelRecurring", params, PaymentRequestType_CancelRecurring);
	}

	/******
	 * ETConnectionListener
	 ******/
	@Override
	public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {
		int connectionType = ((ETUrlConnection)connection).connectionType;
		String resultString = "";
		JSONObject resultDict = null;
		JSONObject resultJson = null;
		JSONArray jsonList = null;
		boolean hasRecurring = false;
		boolean hasiTunesRecurring = false;
		// This fallback text is kept only when mContext is null; otherwise the string resource
		// replaces it.
		String message = "連線失敗, 請稍後再試.";
		if (mContext != null) {
			message = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		try {
			resultDict = jsonObject;
			if(resultDict.has("resultDict") == true) {
				resultJson = resultDict.getJSONObject("resultDict");
				resultString = resultJson.optString("result", "");
				// Once resultDict exists, its message (or "" if absent) replaces the
				// connection-failure text, so a rejected reply reports the server's own wording.
				message = resultJson.optString("message", "");
				
				if (resultString.equals("1") == true) {
					JSONObject planDetail = null;
					Payment planItem = null;
					int defaultPlanNum;
					int bestPricePlanNum;
					int popularPlanNum;
					boolean defaultPlanNumFound;
					boolean bestPricePlanNumFound;
					boolean popularPlanNumFound;
					
					switch (connectionType) {
					case PaymentRequestType_GetList:
						// getJSONArray throws when paymentDatas is missing or is not an array,
						// which sends the reply to the error callback instead.
						jsonList = resultJson.getJSONArray("paymentDatas");
						hasRecurring = resultJson.optBoolean("hasRecurring", false);
						hasiTunesRecurring = resultJson.optBoolean("hasiTunesRecurring", false);
						String cancelledRecurringDate = resultJson.optString("cancelledRecurringDate", "");
						// Clears any date text that contains "null". For example, "null" reaches
						// the delegate as "" rather than as a literal date string.
						if (cancelledRecurringDate.contains("null") == true) {
							cancelledRecurringDate = "";
						}
						ArrayList<Payment> paymentData = new ArrayList<Payment>();
						
						// Keeps the server's order: element i becomes paymentData[i].
						for (int i = 0; i < jsonList.length(); i++) {
							planDetail = jsonList.getJSONObject(i);
							planItem = new Payment(planDetail);
							paymentData.add(planItem);
						}

						mGetListDelegate.didPaymentRequest_GetListFinished(paymentData, hasRecurring, hasiTunesRecurring, cancelledRecurringDate);
						break;
						
					case PaymentRequestType_CancelRecurring:
						mGetListDelegate.didPaymentRequest_CancelRecurringFinished(message);
						break;
						
					case PaymentRequestType_GetPlanList:
						// Plan numbers are positions in the server's array, and default to 0 when
						// absent.
						defaultPlanNum = resultJson.optInt("defaultPlanNum", 0);
						bestPricePlanNum = resultJson.optInt("bestPricePlanNum", 0);
						popularPlanNum = resultJson.optInt("popularPlanNum", 0);
						defaultPlanNumFound = false;
						bestPricePlanNumFound = false;
						popularPlanNumFound = false;
						
						String promoteDescription = resultJson.optString("promoteDescription", null);
						jsonList = resultJson.getJSONArray("paymentPlanDatas");
						ArrayList<Payment> paymentPlanData = new ArrayList<Payment>();
						
						// the list is reversed, so the plan indexes are remapped to the new positions
						int index = 0;
						// Example with three plans and defaultPlanNum 0: i = 2 gives index 0, i =
						// 1 gives index 1, and i = 0 gives index 2. So defaultPlanNum becomes 2
						// and still points at the same plan. A number outside 0..length-1 never
						// matches and reaches the delegate unchanged.
						for (int i = jsonList.length() - 1; i >= 0; i--) {
							planDetail = jsonList.getJSONObject(i);
							planItem = new Payment(planDetail);
							paymentPlanData.add(planItem);
							
							// The found flag stops a second remap. With three plans and
							// defaultPlanNum 2, i = 2 rewrites it to 0; without the flag, i = 0
							// would then match again and turn it back into 2.
							if (defaultPlanNumFound == false && defaultPlanNum == i) {
								defaultPlanNum = index;
								defaultPlanNumFound = true;
							}
							if (bestPricePlanNumFound == false && bestPricePlanNum == i) {
								bestPricePlanNum = index;
								bestPricePlanNumFound = true;
							}
							if (popularPlanNumFound == false && popularPlanNum == i) {
								popularPlanNum = index;
								popularPlanNumFound = true;
							}
							
							index++;
						}

						String availablePaymentMethod = resultJson.optString("availablePaymentMethod", "");
						boolean hasResumePurchase = resultJson.optBoolean("hasResumePurchase", false);
						boolean canUseBrowseRecord = resultJson.optBoolean("canUseBrowseRecord", false);
						// The currency symbol defaults to "$" when absent, and promoteDescription
						// above may be null.
						String currency = resultJson.optString("currency", "$");
						mGetListDelegate.didPaymentRequest_GetPlanListFinished(paymentPlanData, defaultPlanNum, bestPricePlanNum, popularPlanNum, availablePaymentMethod, hasResumePurchase, canUseBrowseRecord, currency, promoteDescription);
						break;
					default:
						break;
					}
				
					// Returns after any success, including a type code that matched no case, so
					// none of these reaches the error callback.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.mGetListDelegate != null) {
			// Rejected replies and parse failures are both reported as DataReturnZero, along with
			// the HTTP response code held on the connection.
			this.mGetListDelegate.didPaymentRequest_Error(this, connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
		}
	}
	
	@Override
	public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
		final int connectionType = ((ETUrlConnection)connection).connectionType;
		String message =  "連線失敗, 請稍後再試.";
		if (mContext != null) {
			message = mContext.getResources().getString(R.string.Connection_Fail_Message);
		}

		if (this.mGetListDelegate != null) {
			// Passes the connection layer's errorType on unchanged, unlike the DataReturnZero used
			// for replies that arrived but failed.
			this.mGetListDelegate.didPaymentRequest_Error(this, connectionType, message, errorType, connection.connectionResponseCode);
		}
	}

	/******
	 * delegate protocol
	*******/
	public interface GetListDelegate {
		public abstract void didPaymentRequest_GetListFinished(ArrayList<Payment> paymentData, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate);
		
		public abstract void didPaymentRequest_GetPlanListFinished(
			ArrayList<Payment> paymentPlanData,
			int defaultPlanNum,
			int bestPricePlanNum,
			int popularPlanNum,
			String availablePaymentMethod,
			boolean hasResumePurchase,
			boolean canUseBrowseRecord,
			String currency,
			String promoteDescription
		);
		
		public abstract void didPaymentRequest_CancelRecurringFinished(String message);
		
		public abstract void didPaymentRequest_Error(PaymentRequest paymentRequest, int connectionType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
	}
}
