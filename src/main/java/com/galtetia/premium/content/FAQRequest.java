/*
 * Fetches the FAQ question list and a single answer through authorized posts and hands the results
 * to a Delegate. Each request is tagged with a type constant that the callbacks read back from the
 * ETUrlConnection. A reply succeeds only when resultDict.result is "1"; other replies, parse
 * errors and failed connections go to didFAQRequest_Error, carrying the server message and
 * redirect and pop-up values when resultDict was read.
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

public class FAQRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Type tags compared against connectionType in the callbacks; they must stay distinct.
     */
    public static final int FAQRequestType_GeQuestion = 1;
    public static final int FAQRequestType_GetAns = 2;

    public interface Delegate
    {
        void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> questionList);
        void didFAQRequest_GetAnsFinished(String apiMsg, String ansHtml);
        void didFAQRequest_Error(FAQRequest request, int requestType, String apiMsg, int redirectType, int popUpType, ETConnection.ConnectionErrorType errorType, int connectionRespCode);
    }

    public Delegate mDelegate;

    private Context mContext;

    public FAQRequest(Context context)
    {
        mContext = context;
    }

    /**
     * Posts an empty form; the question list needs no parameters.
     */
    public void getQuestion()
    {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/FAQ/GetQuestion", postData, FAQRequestType_GeQuestion);
    }

    public void getAnswer(String questionKey)
    {
        ETKeyValuePairList postData = new ETKeyValuePairList();
        postData.add("questionKey", questionKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/FAQ/GetAnswer", postData, FAQRequestType_GetAns);
    }

    /**
     * apiMsg, redirectType and popUpType stay empty or 0 unless resultDict is present, and keep
     * their read values if parsing fails later.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject obj)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String apiMsg = "";
        int redirectType = 0;
        int popUpType = 0;

        try
        {
            JSONObject resultDict;
            if (obj.has("resultDict"))
            {
                resultDict = obj.getJSONObject("resultDict");

                String result = resultDict.optString("result", "");
                apiMsg = resultDict.optString("message", "");
                redirectType = resultDict.optInt("redirectActionType", 0);
                popUpType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1"))
                {
                    switch (connectionType)
                    {
                        case FAQRequestType_GeQuestion:
                            // A missing faqDatas array throws, so the error callback fires with
                            // the message already read.
                            JSONArray categoryList = resultDict.getJSONArray("faqDatas");
                            JSONArray questionList;
                            ArrayList<FAQ> faqArray = new ArrayList<FAQ>();

                            // Flattens categories and questions into one list in reply order, each
                            // category followed by its questions; for example category A with q1
                            // and q2, then B with q3, gives [A, q1, q2, B, q3].
                            for(int i=0; i<categoryList.length(); i++)
                            {
                                JSONObject categoryRawData = categoryList.getJSONObject(i);
                                FAQ faq = new FAQ(categoryRawData, true);
                                // A category lacking its name or ID is skipped together with all
                                // its questions.
                                if(faq.mCategory != null && faq.mCategoryID != null)
                                {
                                    faqArray.add(faq);

                                    // An accepted category without a questions array throws,
                                    // discarding the whole list in favour of the error callback.
                                    questionList = categoryRawData.getJSONArray("questions");
                                    for(int j=0; j<questionList.length(); j++)
                                    {
                                        JSONObject questionRawData = questionList.getJSONObject(j);
                                        FAQ faq2 = new FAQ(questionRawData, false);

                                        // Questions lacking pkey or question text are left out.
                                        if(faq2.mPkey != null && faq2.mQuestion != null)
                                        {
                                            faqArray.add(faq2);
                                        }
                                    }
                                }
                            }

                            if (mDelegate != null)
                                mDelegate.didFAQRequest_GetQuestionFinished(this, faqArray);

                            break;

                        case FAQRequestType_GetAns:
                            // A missing answer is passed on as an empty string.
                            String ans = resultDict.optString("answer", "");
                            if (mDelegate != null)
                                mDelegate.didFAQRequest_GetAnsFinished(apiMsg, ans);

                            break;
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Error
        if (mDelegate != null)
        {
            mDelegate.didFAQRequest_Error(this, connectionType, apiMsg, redirectType, popUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    /**
     * Transport failures carry 0 for both redirect and pop-up types, with the localized failure
     * text when a Context is present.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType reason)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;

        String errorMsg = "連線失敗, 請稍後再試.";
        if(mContext != null)
        {
            errorMsg = mContext.getResources().getString(R.string.Connection_Fail_Message);
        }

        if (mDelegate != null)
            mDelegate.didFAQRequest_Error(this, connectionType, errorMsg, 0, 0, reason, connection.connectionResponseCode);
    }
}
