package com.galtetia.premium.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog post with its author, parsed from an element of the blog listing reply (or the
 * "blogData" of the latest post). The rows bind mPhoto through AppGlobal.getPhotoUrl and parse
 * mLikeNum as an integer, so both always hold a value.
 */
public class Blog {

    public String mPkey;
    public String mBlogContent;
    public String mCreatedDate;
    /** The like count as a decimal string, e.g. "12". */
    public String mLikeNum = "0";
    /** "1" when the signed-in member has liked this post, else "0". */
    public String mUserLiked = "0";

    // the author
    public String mUserPKey;
    public String mName;
    public String mGender;
    public String mAge;
    public String mPhoto = "";
    public String mRandomKey;

    public Blog() {}

    public Blog(JSONObject jsonData) throws JSONException {

        // A null object leaves the defaults above and every other field null.
        if (jsonData == null)
            return;

        mPkey = jsonData.optString("pkey", null);
        mBlogContent = jsonData.optString("content", null);
        mCreatedDate = jsonData.optString("createdDate", null);
        mLikeNum = jsonData.optString("likeNum", "0");
        mUserLiked = jsonData.optString("userLiked", "0");

        mUserPKey = jsonData.optString("userPkey", null);
        mName = jsonData.optString("name", null);
        mGender = jsonData.optString("gender", null);
        mAge = jsonData.optString("age", null);
        mPhoto = jsonData.optString("photo", "");
        mRandomKey = jsonData.optString("randomKey", null);
    }
}
