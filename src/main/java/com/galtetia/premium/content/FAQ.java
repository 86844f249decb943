/*
 * Holds one FAQ row read from JSON, either a category or a question.
 */
package com.galtetia.premium.content;

import org.json.JSONException;
import org.json.JSONObject;

public class FAQ
{
    public String mCategory;//categoryType
    public String mCategoryID;//categoryType
    public String mCategorySeq;//categoryType

    public String mPkey;
    public String mSeq;
    public String mQuestion;

    public FAQ()
    {

    }

    /**
     * forCategory chooses which three fields are read; absent keys, or a null rawData, leave the
     * fields null.
     */
    public FAQ(JSONObject rawData, boolean forCategory) throws JSONException
    {
        if(rawData == null)
            return;

        if(forCategory)
        {
            mCategoryID = rawData.optString("categoryID", null);
            mCategory = rawData.optString("category", null);
            mCategorySeq = rawData.optString("categorySeq", null);
        }
        else
        {
            mPkey = rawData.optString("pkey", null);
            mSeq = rawData.optString("seq", null);
            mQuestion = rawData.optString("question", null);
        }
    }
}
