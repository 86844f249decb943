/*
 * Plain data holder for one payment record or one purchasable plan, filled field by field from a
 * server JSON object. PaymentRequest builds one of these for each array element, in both the
 * payment list and the plan list.
 */
package com.galtetia.premium.content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {
	/******
	 * variable
	 *******/
	public String mPkey;
	public String mPlatform;
	public String mInternalRefNum;
	public String mTransactionID;
	public String mCurrency;
	public String mAmount;
	public String mFilePath;
	public String mTransferDate;
	public String mSettledDate;
	public String mCreatedDate;
	public String mPeriod;
	public String mExtraPeriod;
	public String mMonthlyAmount;
	public JSONArray mBasicFunction;
	public JSONArray mExclusiveFunction;
	public String mProductID;
	public String mExtraPromoteDesc;

	/**
	 * Leaves every field null.
	 */
	public Payment() {

	}

	/**
	 * A null dataDict yields an object whose fields are all null. For any missing key, the string
	 * fields fall back to null, because the opt calls return their fallback instead of throwing.
	 */
	public Payment(JSONObject dataDict) throws JSONException {
		if (dataDict == null) {
			return;
		}

		this.mPkey = dataDict.optString("pkey", null);
		this.mPlatform = dataDict.optString("platform", null);
		this.mInternalRefNum = dataDict.optString("internalRefNum", null);
		this.mTransactionID = dataDict.optString("transactionID", null);
		this.mCurrency = dataDict.optString("currency", null);
		this.mAmount = dataDict.optString("amount", null);
		this.mFilePath = dataDict.optString("filePath", null);
		this.mTransferDate = dataDict.optString("transferDate", null);
		this.mSettledDate = dataDict.optString("settledDate", null);
		this.mCreatedDate = dataDict.optString("createdDate", null);
		this.mPeriod = dataDict.optString("period", null);
		this.mExtraPeriod = dataDict.optString("extraPeriod", null);
		this.mMonthlyAmount = dataDict.optString("monthlyAmount", null);
		// The function lists stay as raw JSONArray values, and are null when the key is missing or
		// does not hold an array.
		this.mBasicFunction = dataDict.optJSONArray("basicFunction");
		this.mExclusiveFunction = dataDict.optJSONArray("exclusiveFunction");
		this.mProductID = dataDict.optString("productID", null);
		this.mExtraPromoteDesc = dataDict.optString("extraPromoteDesc", null);
	}
}
