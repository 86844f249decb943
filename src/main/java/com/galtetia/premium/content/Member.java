/*
 * Holds one member's profile and relationship flags, built from server JSON, merged, and persisted
 * locally. Server JSON enters through the two JSONObject constructors, which read the same server
 * keys into either the plain fields or the matching Key fields. setProfileInfo then merges a newer
 * Member into this one, choosing which field groups to copy by an action code. SaveProfile
 * serializes through toMapV2 and toJSONStringV2 into SharedPreferences, and loadProfile reverses
 * it through the private String constructor, so the key names and text encodings of those two must
 * stay in step. toMap and toJSONString produce a separate, smaller payload that uses server key
 * names.
 */
package com.galtetia.premium.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtetia.premium.framework.connection.authorization.TokenInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are public and mutable, and callers read and write them directly; there are no
 * getters except getIsLockInEditProfile.
 */
public class Member {

    /**
     * Action codes for setProfileInfo: LOGIN copies the widest set, VIEW_PROFILE adds display
     * values, and EDIT_PROFILE adds the Key values and approval fields; the values 1 to 3 are only
     * compared for equality.
     */
    public static final int SET_PROFILE_ACTION_LOGIN = 1;
    public static final int SET_PROFILE_ACTION_VIEW_PROFILE = 2;
    public static final int SET_PROFILE_ACTION_EDIT_PROFILE = 3;
    /**
     * Primitive, so it is never null; the main JSON constructor reads it from "lockInEditProfile",
     * and a LOGIN merge overwrites it unconditionally.
     */
    public boolean mLockInEditProfile = false;
    /**
     * Key under which toJSONStringV2 output is stored in the "2date" preferences file;
     * SaveProfile, loadProfile and clearProfile all use it.
     */
    public static final String MEMBER_PROFILE = "MemberProfile";
    /**
     * Most profile attributes come in pairs: the one-argument JSON constructor fills the plain
     * field and the two-argument one fills the Key field, both from the same server key; for
     * example "height" goes to mHeight or to mHeightKey.
     */
    public String mPkey, mEmail, mPassword, mName, mGender, mLocation, mLocationKey, mAge, mHeight, mHeightKey, mSalary, mSalaryKey, mStar, mInfo;
    /**
     * mPhoto starts as an empty string rather than null, but the one-argument JSON constructor and
     * the stored-profile constructor overwrite it with null when their key is absent.
     */
    public String mCountry, mPhoto = "", mVipExpireDate, mIndustry, mIndustryKey;
    public String mEducationLevel, mEducationLevelKey, mPersonality, mInterest, mPersonalityKey, mInterestKey, mLanguage, mLanguageKey;
    public String mSmoke, mSmokeKey, mReligion, mReligionKey, mLoverCriteria, mLoverCriteriaKey, mAgeFrom, mAgeFromKey, mAgeTo, mAgeToKey;
    public String mHeightFrom, mHeightFromKey, mHeightTo, mHeightToKey;
    public String mBirthday, mProfileApproved, mNameApproved, mTempProfile, mTempName;
    public String mFaceBook, mWhatsApp, mWeChat, mLine, mWeibo, mInstagram;

    /**
     * Message-list fields from "message", "type" and "isTopMsg"; showAtTop defaults to "0" from
     * server JSON but to null when loaded from storage.
     */
    public String latestMessage;
    public String messageType;
    public String showAtTop;

    /**
     * Filled from the server keys "dateText", "timeText" and "date" respectively.
     */
    public String msgDateText;
    public String msgTimeText;
    public String msgDateTimeText;
    /**
     * Boxed Booleans that may be null, since a default Member leaves them null. setProfileInfo
     * copies the last four only on LOGIN and only when the source is non-null, and toMapV2 writes
     * null as "false".
     */
    public Boolean mEmailConfirmed, mIsReplyCase, mPhotoShowToPublic, mSubscribeEDM, mAccActive;


    /**
     * Notification intervals, which are 0 when absent from JSON; isDisableNotification treats -1
     * in all five as notifications off.
     */
    public int mReceiveEmailNotifyInterval;
    public int mReceiveNotifyMsgInterval;
    public int mReceiveBrowseNotifyInterval;
    public int mReceiveYNNotifyInterval;
    public int mReceiveBlogLikeNotifyInterval;
    /**
     * Default true, and both the server and stored parsers fall back to true, so only an explicit
     * false turns them off.
     */
    public Boolean mEnableNotificationSound = true;
    public Boolean mEnableNotificationVibrate = true;

    public Boolean mIsLiked = false;  //it is being liked by me
    public Boolean mIsLikedMe = false; //it is being liked me
    /**
     * These flags start as false, and toMapV2 unboxes them directly, so assigning null to any of
     * them makes toMapV2 throw NullPointerException. mIsUnreadRecordSent is not read from server
     * JSON, only from storage.
     */
    public Boolean mIsUnreadRecord = false;
    public Boolean mIsUnreadRecordSent = false;
    public Boolean mIsBookmarked = false;
    public Boolean mIsBlackListed = false;
    public Boolean mIsBlocked = false;

    public Boolean mIsAskedUploadPic = false;
    public Boolean mIsbothLikeUnread = false;


    public String mDisplayCulture;
    /**
     * No constructor reads this and toMapV2 does not persist it; only toMap includes it, as its
     * JSON string.
     */
    public TokenInfo mTokenInfo;

    /**
     * Read from the server key "unReadEmail", with 0 when absent.
     */
    public int unreadEmailNum;
    /**
     * Stored under "randomKey" rather than an m-prefixed key, both when saving and when loading.
     */
    public String mRandomKey;
    /**
     * Leaves every field at its initializer: Strings null except mPhoto, the flag Booleans false,
     * the notification toggles true, and the intervals 0.
     */
    public Member() {
    }

    /**
     * Fills only the listed display fields; everything else keeps its initializer.
     */
    public Member(String name, String location, String age, String height, String industry, String star,
                  String info, String photo) {
        mName = name;
        mLocation = location;
        mAge = age;
        mHeight = height;
        mIndustry = industry;
        mStar = star;
        mInfo = info;
        mPhoto = photo;
    }

    /**
     * Parses a server profile into the display fields. A null object returns at once and leaves
     * the initial values in place. Every read is an opt call with a default, so a missing key
     * gives the default instead of throwing.
     */
    public Member(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return;
        mName = jsonObject.optString("name", null);
        mEmail = jsonObject.optString("email", null);
        mPkey = jsonObject.optString("pkey", null);
        mGender = jsonObject.optString("gender", null);
        mLocation = jsonObject.optString("displayLocation", null);
        mAge = jsonObject.optString("age", null);
        mHeight = jsonObject.optString("height", null);
        mIndustry = jsonObject.optString("occupation", null);
        mStar = jsonObject.optString("horoscope", null);
        mInfo = jsonObject.optString("profile", null);
        mPhoto = jsonObject.optString("photo", null);
        mIsReplyCase = jsonObject.optBoolean("isReplyCase", false);


        mIsLiked = jsonObject.optBoolean("islikedRecord", false);
        mIsLikedMe = jsonObject.optBoolean("islikedMe", false);
        mIsUnreadRecord = jsonObject.optBoolean("isUnreadRecord", false);
        mVipExpireDate = jsonObject.optString("vipExpireDate", null);

        mSalary = jsonObject.optString("salary", null);
        mEducationLevel = jsonObject.optString("educationLevel", null);
        mPersonality = jsonObject.optString("personality", null);
        mLanguage = jsonObject.optString("language", null);
        mInterest = jsonObject.optString("interest", null);
        mSmoke = jsonObject.optString("smoke", null);
        mReligion = jsonObject.optString("religion", null);
        mLoverCriteria = jsonObject.optString("loverCriteria", null);
        mAgeFrom = jsonObject.optString("ageFrom", null);
        mAgeTo = jsonObject.optString("ageTo", null);
        mHeightFrom = jsonObject.optString("heightFrom", null);
        mHeightTo = jsonObject.optString("heightTo", null);
        mBirthday = jsonObject.optString("birthday", null);
        // Strips a trailing " 00:00:00" so only the date part remains; a value without that exact
        // suffix is kept unchanged.
        if (mBirthday != null && !mBirthday.isEmpty())
            mBirthday = mBirthday.replace(" 00:00:00", "");


        mIsBookmarked = jsonObject.optBoolean("isBookmarkedRecord", false);
        mIsBlackListed = jsonObject.optBoolean("isBlackListedRecord", false);

        mProfileApproved = jsonObject.optString("profileApproved", null);
        mNameApproved = jsonObject.optString("nameApproved", null);
        mTempProfile = jsonObject.optString("tempProfile", null);
        mTempName = jsonObject.optString("tempName", null);
        mPhotoShowToPublic = jsonObject.optBoolean("photoShowToPublic", false);
        mSubscribeEDM = jsonObject.optBoolean("subscribeEDM", false);
        mAccActive = jsonObject.optBoolean("accActive", false);
        mReceiveEmailNotifyInterval = jsonObject.optInt("receiveEmailNotifyInterval", 0);
        mReceiveNotifyMsgInterval = jsonObject.optInt("receiveNotifyMsgInterval", 0);
        mReceiveBrowseNotifyInterval = jsonObject.optInt("receiveBrowseNotifyInterval", 0);
        mReceiveYNNotifyInterval = jsonObject.optInt("receiveYNNotifyInterval", 0);
        mReceiveBlogLikeNotifyInterval = jsonObject.optInt("receiveBlogLikeNotifyInterval", 0);

        mEnableNotificationSound = jsonObject.optBoolean("enableNotificationSound", true);
        mEnableNotificationVibrate = jsonObject.optBoolean("enableNotificationVibrate", true);

        mDisplayCulture = jsonObject.optString("displayCulture", null);

        mCountry = jsonObject.optString("country", null);
        mEmailConfirmed = jsonObject.optBoolean("emailConfirmed", false);
        mRandomKey = jsonObject.optString("randomKey", null);

        unreadEmailNum = jsonObject.optInt("unReadEmail", 0);

        latestMessage = jsonObject.optString("message", null);
        messageType = jsonObject.optString("type", null);
        // Defaults to "0" rather than null when "isTopMsg" is absent.
        showAtTop = jsonObject.optString("isTopMsg", "0");

        mIsBlocked = jsonObject.optBoolean("isBlocked", false);
        mIsAskedUploadPic = jsonObject.optBoolean("isAskedUploadPic", false);

        msgDateText = jsonObject.optString("dateText", null);
        msgTimeText = jsonObject.optString("timeText", null);
        msgDateTimeText = jsonObject.optString("date", null);

        mFaceBook = jsonObject.optString("facebook", null);
        mWhatsApp = jsonObject.optString("whatsApp", null);
        mLine = jsonObject.optString("line", null);
        mWeChat = jsonObject.optString("weChat", null);
        mWeibo = jsonObject.optString("weibo", null);
        mInstagram = jsonObject.optString("instagram", null);

        mIsbothLikeUnread = jsonObject.optBoolean("isbothLikeUnread", false);

        mLockInEditProfile = jsonObject.optBoolean("lockInEditProfile", false);

    }

    /**
     * Reads the server profile into the Key fields instead of the display fields, plus the
     * identity and approval fields; display fields such as mLocation stay null. A null object
     * returns at once.
     */
    public Member(JSONObject jsonObject, boolean ignoreMustCheckFlag) throws JSONException {
        if (jsonObject == null)
            return;
        mPkey = jsonObject.optString("pkey", null);
        mVipExpireDate = jsonObject.optString("vipExpireDate", null);
        mName = jsonObject.optString("name", null);
        mAge = jsonObject.optString("age", null);
        mBirthday = jsonObject.optString("birthday", null);
        if (mBirthday != null && !mBirthday.isEmpty())
            mBirthday = mBirthday.replace(" 00:00:00", "");
        mStar = jsonObject.optString("horoscope", null);
        mGender = jsonObject.optString("gender", null);
        mProfileApproved = jsonObject.optString("profileApproved", null);
        mNameApproved = jsonObject.optString("nameApproved", null);
        mTempProfile = jsonObject.optString("tempProfile", null);
        mTempName = jsonObject.optString("tempName", null);

        // The same server keys that the other constructor stores in mLocation, mHeight and the
        // rest land here in the Key fields.
        mLocationKey = jsonObject.optString("displayLocation", null);
        mHeightKey = jsonObject.optString("height", null);
        mIndustryKey = jsonObject.optString("occupation", null);
        mSalaryKey = jsonObject.optString("salary", null);
        mEducationLevelKey = jsonObject.optString("educationLevel", null);
        mReligionKey = jsonObject.optString("religion", null);
        mSmokeKey = jsonObject.optString("smoke", null);
        mPersonalityKey = jsonObject.optString("personality", null);
        mLanguageKey = jsonObject.optString("language", null);
        mInterestKey = jsonObject.optString("interest", null);

        // criteria
        mLoverCriteriaKey = jsonObject.optString("loverCriteria", null);
        mAgeFromKey = jsonObject.optString("ageFrom", null);
        mAgeToKey = jsonObject.optString("ageTo", null);
        mHeightFromKey = jsonObject.optString("heightFrom", null);
        mHeightToKey = jsonObject.optString("heightTo", null);
        mRandomKey = jsonObject.optString("randomKey", null);

    }

    /**
     * Returns the primitive flag boxed, so the result is never null.
     */
    public Boolean getIsLockInEditProfile() {
        try {
            return mLockInEditProfile;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Merges newMemInfo into this object. Every action copies a shared block of identity fields,
     * and further blocks depend on setAction. Most fields are overwritten only when the source is
     * non-null, so null means keep the current value. The exceptions are mLockInEditProfile and
     * the LOGIN interval and sound/vibrate fields, which are always copied. newMemInfo must not be
     * null.
     */
    public void setProfileInfo(Member newMemInfo, int setAction) {
        if (newMemInfo.mPkey != null)
            mPkey = newMemInfo.mPkey;
        if (newMemInfo.mVipExpireDate != null)
            mVipExpireDate = newMemInfo.mVipExpireDate;
        if (newMemInfo.mName != null)
            mName = newMemInfo.mName;
        if (newMemInfo.mAge != null)
            mAge = newMemInfo.mAge;
        // The birthday is stripped again here because the source Member may not have come through
        // a JSON constructor.
        if (newMemInfo.mBirthday != null)
            mBirthday = newMemInfo.mBirthday.replace(" 00:00:00", "");
        if (newMemInfo.mStar != null)
            mStar = newMemInfo.mStar;
        if (newMemInfo.mRandomKey != null)
            mRandomKey = newMemInfo.mRandomKey;

        // Gender is taken on LOGIN and EDIT_PROFILE, but not on VIEW_PROFILE.
        if (setAction == SET_PROFILE_ACTION_LOGIN
                || setAction == SET_PROFILE_ACTION_EDIT_PROFILE) {
            if (newMemInfo.mGender != null)
                mGender = newMemInfo.mGender;
        }

        // Display location, industry, height and profile text are taken on LOGIN and VIEW_PROFILE,
        // but not on EDIT_PROFILE, which carries the Key versions instead. Example: with setAction
        // 3 this block is skipped, so mLocation keeps its old value while mLocationKey is updated
        // below.
        if (setAction == SET_PROFILE_ACTION_LOGIN
                || setAction == SET_PROFILE_ACTION_VIEW_PROFILE) {
            if (newMemInfo.mLocation != null)
                mLocation = newMemInfo.mLocation;
            if (newMemInfo.mIndustry != null)
                mIndustry = newMemInfo.mIndustry;
            if (newMemInfo.mHeight != null)
                mHeight = newMemInfo.mHeight;
            if (newMemInfo.mInfo != null)
                mInfo = newMemInfo.mInfo;
        }

        // LOGIN-only block covering the account, settings and notification fields.
        if (setAction == SET_PROFILE_ACTION_LOGIN) {
            if (newMemInfo.mPassword != null)
                mPassword = newMemInfo.mPassword;
            if (newMemInfo.mEmail != null)
                mEmail = newMemInfo.mEmail;
            if (newMemInfo.mCountry != null)
                mCountry = newMemInfo.mCountry;
            if (newMemInfo.mPhoto != null)
                mPhoto = newMemInfo.mPhoto;
            if (newMemInfo.mEmailConfirmed != null)
                mEmailConfirmed = newMemInfo.mEmailConfirmed;
            if (newMemInfo.mPhotoShowToPublic != null)
                mPhotoShowToPublic = newMemInfo.mPhotoShowToPublic;
            if (newMemInfo.mSubscribeEDM != null)
                mSubscribeEDM = newMemInfo.mSubscribeEDM;
            if (newMemInfo.mAccActive != null)
                mAccActive = newMemInfo.mAccActive;
            // Copied without a null check because they are ints; a source built without these keys
            // brings 0 and replaces any earlier value.
            mReceiveEmailNotifyInterval = newMemInfo.mReceiveEmailNotifyInterval;
            mReceiveNotifyMsgInterval = newMemInfo.mReceiveNotifyMsgInterval;
            mReceiveBrowseNotifyInterval = newMemInfo.mReceiveBrowseNotifyInterval;
            mReceiveYNNotifyInterval = newMemInfo.mReceiveYNNotifyInterval;
            mReceiveBlogLikeNotifyInterval = newMemInfo.mReceiveBlogLikeNotifyInterval;

            // Copied even when null, unlike the neighbouring Boolean fields; a later toMapV2 then
            // writes null as "true".
            mEnableNotificationSound = newMemInfo.mEnableNotificationSound;
            mEnableNotificationVibrate = newMemInfo.mEnableNotificationVibrate;
            if (newMemInfo.mDisplayCulture != null)
                mDisplayCulture = newMemInfo.mDisplayCulture;
            mLockInEditProfile = newMemInfo.mLockInEditProfile;
        }

        // VIEW_PROFILE-only: the display values of the detail and criteria fields.
        if (setAction == SET_PROFILE_ACTION_VIEW_PROFILE) {
            if (newMemInfo.mSalary != null)
                mSalary = newMemInfo.mSalary;
            if (newMemInfo.mEducationLevel != null)
                mEducationLevel = newMemInfo.mEducationLevel;
            if (newMemInfo.mPersonality != null)
                mPersonality = newMemInfo.mPersonality;
            if (newMemInfo.mInterest != null)
                mInterest = newMemInfo.mInterest;
            if (newMemInfo.mReligion != null)
                mReligion = newMemInfo.mReligion;
            if (newMemInfo.mSmoke != null)
                mSmoke = newMemInfo.mSmoke;
            if (newMemInfo.mLoverCriteria != null)
                mLoverCriteria = newMemInfo.mLoverCriteria;
            if (newMemInfo.mAgeFrom != null)
                mAgeFrom = newMemInfo.mAgeFrom;
            if (newMemInfo.mAgeTo != null)
                mAgeTo = newMemInfo.mAgeTo;
            if (newMemInfo.mHeightFrom != null)
                mHeightFrom = newMemInfo.mHeightFrom;
            if (newMemInfo.mHeightTo != null)
                mHeightTo = newMemInfo.mHeightTo;
            if (newMemInfo.mLanguage != null)
                mLanguage = newMemInfo.mLanguage;
        }

        // EDIT_PROFILE-only: the Key counterparts plus the approval and temporary-value fields.
        // Any action code other than 1, 2 or 3 copies only the shared block at the top.
        if (setAction == SET_PROFILE_ACTION_EDIT_PROFILE) {
            if (newMemInfo.mLocationKey != null)
                mLocationKey = newMemInfo.mLocationKey;
            if (newMemInfo.mIndustryKey != null)
                mIndustryKey = newMemInfo.mIndustryKey;
            if (newMemInfo.mHeightKey != null)
                mHeightKey = newMemInfo.mHeightKey;
            if (newMemInfo.mSalaryKey != null)
                mSalaryKey = newMemInfo.mSalaryKey;
            if (newMemInfo.mEducationLevelKey != null)
                mEducationLevelKey = newMemInfo.mEducationLevelKey;
            if (newMemInfo.mPersonalityKey != null)
                mPersonalityKey = newMemInfo.mPersonalityKey;
            if (newMemInfo.mInterestKey != null)
                mInterestKey = newMemInfo.mInterestKey;
            if (newMemInfo.mReligionKey != null)
                mReligionKey = newMemInfo.mReligionKey;
            if (newMemInfo.mSmokeKey != null)
                mSmokeKey = newMemInfo.mSmokeKey;
            if (newMemInfo.mLoverCriteriaKey != null)
                mLoverCriteriaKey = newMemInfo.mLoverCriteriaKey;
            if (newMemInfo.mAgeFromKey != null)
                mAgeFromKey = newMemInfo.mAgeFromKey;
            if (newMemInfo.mAgeToKey != null)
                mAgeToKey = newMemInfo.mAgeToKey;
            if (newMemInfo.mHeightFromKey != null)
                mHeightFromKey = newMemInfo.mHeightFromKey;
            if (newMemInfo.mHeightToKey != null)
                mHeightToKey = newMemInfo.mHeightToKey;
            if (newMemInfo.mLanguageKey != null)
                mLanguageKey = newMemInfo.mLanguageKey;

            if (newMemInfo.mProfileApproved != null)
                mProfileApproved = newMemInfo.mProfileApproved;
            if (newMemInfo.mNameApproved != null)
                mNameApproved = newMemInfo.mNameApproved;
            if (newMemInfo.mTempProfile != null)
                mTempProfile = newMemInfo.mTempProfile;
            if (newMemInfo.mTempName != null)
                mTempName = newMemInfo.mTempName;

        }
    }

    /**
     * Persists the member as toJSONStringV2 text under MEMBER_PROFILE in the private "2date"
     * preferences file. A null context does nothing, while a null member throws. apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public static void SaveProfile(Context context, Member member) {
        if (context != null) {
            SharedPreferences pref = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(MEMBER_PROFILE, member.toJSONStringV2());
            editor.apply();

        }

    }

    /**
     * Returns null when nothing is stored. Otherwise it rebuilds the member through the private
     * String constructor, which always yields an object, so malformed stored text gives a Member
     * with only initial values rather than null. context must not be null.
     */
    public static Member loadProfile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        if (pref.contains(MEMBER_PROFILE)) {
            String memberProfile = pref.getString(MEMBER_PROFILE, null);

            if (memberProfile != null) {
                return new Member(memberProfile);
            }
        }
        return null;
    }

    /**
     * Removes only the stored profile key; other entries in the "2date" file stay.
     */
    public static void clearProfile(Context context) {
        SharedPreferences pref = context.getSharedPreferences("2date", Context.MODE_PRIVATE);
        if (pref.contains(MEMBER_PROFILE)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(MEMBER_PROFILE);
            editor.apply();
        }
    }
    /**
     * Inverse of toJSONStringV2: reads the m-prefixed keys that toMapV2 writes. Because
     * toJSONStringV2 drops null values, a missing key here is read back as null.
     */
    private Member(String memberProfile) {
        try {
            JSONObject jsonObject = new JSONObject(memberProfile);

            mPkey = jsonObject.optString("mPkey", null);
            mPkey = jsonObject.optString("mPkey", null);
            mEmail = jsonObject.optString("mEmail", null);
            mPassword = jsonObject.optString("mPassword", null);
            mName = jsonObject.optString("mName", null);
            mGender = jsonObject.optString("mGender", null);
            mLocation = jsonObject.optString("mLocation", null);
            mLocationKey = jsonObject.optString("mLocationKey", null);
            mAge = jsonObject.optString("mAge", null);
            mHeight = jsonObject.optString("mHeight", null);
            mHeightKey = jsonObject.optString("mHeightKey", null);
            mSalary = jsonObject.optString("mSalary", null);
            mSalaryKey = jsonObject.optString("mSalaryKey", null);
            mStar = jsonObject.optString("mStar", null);
            mInfo = jsonObject.optString("mInfo", null);
            mPhoto = jsonObject.optString("mPhoto", null);
            mCountry = jsonObject.optString("mCountry", null);
            mVipExpireDate = jsonObject.optString("mVipExpireDate", null);
            mIndustry = jsonObject.optString("mIndustry", null);
            mIndustryKey = jsonObject.optString("mIndustryKey", null);
            mEducationLevel = jsonObject.optString("mEducationLevel", null);
            mEducationLevelKey = jsonObject.optString("mEducationLevelKey", null);
            mPersonality = jsonObject.optString("mPersonality", null);
            mInterest = jsonObject.optString("mInterest", null);
            mPersonalityKey = jsonObject.optString("mPersonalityKey", null);
            mInterestKey = jsonObject.optString("mInterestKey", null);
            mLanguage = jsonObject.optString("mLanguage", null);
            mLanguageKey = jsonObject.optString("mLanguageKey", null);
            mSmoke = jsonObject.optString("mSmoke", null);
            mSmokeKey = jsonObject.optString("mSmokeKey", null);
            mReligion = jsonObject.optString("mReligion", null);
            mReligionKey = jsonObject.optString("mReligionKey", null);
            mLoverCriteria = jsonObject.optString("mLoverCriteria", null);
            mLoverCriteriaKey = jsonObject.optString("mLoverCriteriaKey", null);
            mAgeFrom = jsonObject.optString("mAgeFrom", null);
            mAgeFromKey = jsonObject.optString("mAgeFromKey", null);
            mAgeTo = jsonObject.optString("mAgeTo", null);
            mAgeToKey = jsonObject.optString("mAgeToKey", null);
            mHeightFrom = jsonObject.optString("mHeightFrom", null);
            mHeightFromKey = jsonObject.optString("mHeightFromKey", null);
            mHeightTo = jsonObject.optString("mHeightTo", null);
            mHeightToKey = jsonObject.optString("mHeightToKey", null);
            mBirthday = jsonObject.optString("mBirthday", null);

            mProfileApproved = jsonObject.optString("mProfileApproved", null);
            mNameApproved = jsonObject.optString("mNameApproved", null);
            mTempProfile = jsonObject.optString("mTempProfile", null);
            mTempName = jsonObject.optString("mTempName", null);

            mFaceBook = jsonObject.optString("mFaceBook", null);
            mWhatsApp = jsonObject.optString("mWhatsApp", null);
            mWeChat = jsonObject.optString("mWeChat", null);
            mLine = jsonObject.optString("mLine", null);
            mWeibo= jsonObject.optString("mWeibo", null);
            mInstagram = jsonObject.optString("mInstagram", null);

            latestMessage = jsonObject.optString("latestMessage", null);
            messageType = jsonObject.optString("messageType", null);
            showAtTop = jsonObject.optString("showAtTop", null);

            msgDateText = jsonObject.optString("msgDateText", null);
            msgTimeText = jsonObject.optString("msgTimeText", null);
            msgDateTimeText = jsonObject.optString("msgDateTimeText", null);

            mRandomKey = jsonObject.optString("randomKey", null);

            // Booleans are stored as the text "true" or "false"; anything other than exactly
            // "true", including a missing key, becomes false.
            mLockInEditProfile = "true".equals(jsonObject.optString("mLockInEditProfile", "false"));
            mEmailConfirmed = "true".equals(jsonObject.optString("mEmailConfirmed", "false"));
            mIsReplyCase = "true".equals(jsonObject.optString("mIsReplyCase", "false"));
            mPhotoShowToPublic = "true".equals(jsonObject.optString("mPhotoShowToPublic", "false"));
            mSubscribeEDM = "true".equals(jsonObject.optString("mSubscribeEDM", "false"));
            mAccActive =  "true".equals(jsonObject.optString("mAccActive", "false"));

            mIsLiked =  "true".equals(jsonObject.optString("mIsLiked", "false"));
            mIsLikedMe =  "true".equals(jsonObject.optString("mIsLikedMe", "false"));
            mIsUnreadRecord =  "true".equals(jsonObject.optString("mIsUnreadRecord", "false"));
            mIsUnreadRecordSent =  "true".equals(jsonObject.optString("mIsUnreadRecordSent", "false"));
            mIsBookmarked =  "true".equals(jsonObject.optString("mIsBookmarked", "false"));
            mIsBlackListed =  "true".equals(jsonObject.optString("mIsBlackListed", "false"));
            mIsBlocked =  "true".equals(jsonObject.optString("mIsBlocked", "false"));
            mIsAskedUploadPic =  "true".equals(jsonObject.optString("mIsAskedUploadPic", "false"));
            mIsbothLikeUnread =  "true".equals(jsonObject.optString("mIsbothLikeUnread", "false"));

            // Integers are stored as decimal text, and a missing key gives 0. Non-numeric text
            // makes Integer.parseInt throw NumberFormatException, which the JSONException handler
            // below does not catch.
            mReceiveEmailNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveEmailNotifyInterval", "0"));
            mReceiveNotifyMsgInterval = Integer.parseInt(jsonObject.optString("mReceiveNotifyMsgInterval", "0"));
            mReceiveBrowseNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveBrowseNotifyInterval", "0"));
            mReceiveYNNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveYNNotifyInterval", "0") );
            mReceiveBlogLikeNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveBlogLikeNotifyInterval", "0"));
            // Inverted test: only the exact text "false" disables, so a missing key or any other
            // text gives true, matching the server default.
            mEnableNotificationSound = !"false".equals(jsonObject.optString("mEnableNotificationSound", "true"));
            mEnableNotificationVibrate = !"false".equals(jsonObject.optString("mEnableNotificationVibrate", "true"));
            mDisplayCulture = jsonObject.optString("mDisplayCulture", null);
            unreadEmailNum = Integer.parseInt(jsonObject.optString("unreadEmailNum", "0"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Flattens every persisted field to a String keyed by its field name, with "randomKey" as the
     * one exception. String fields may map to null, which toJSONStringV2 removes, and mTokenInfo
     * is not included.
     */
    public Map<String, String> toMapV2() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("mPkey", mPkey);
        map.put("mEmail", mEmail);

        map.put("mPassword", mPassword);
        map.put("mName", mName);
        map.put("mGender", mGender);
        map.put("mLocation", mLocation);

        map.put("mLocationKey", mLocationKey);
        map.put("mAge", mAge);
        map.put("mHeight", mHeight);
        map.put("mHeightKey", mHeightKey);
        map.put("mSalary", mSalary);
        map.put("mSalaryKey", mSalaryKey);
        map.put("mStar", mStar);
        map.put("mInfo", mInfo);
        map.put("mPhoto", mPhoto);
        map.put("mCountry", mCountry);
        map.put("mVipExpireDate", mVipExpireDate);
        map.put("mIndustry", mIndustry);
        map.put("mIndustryKey", mIndustryKey);
        map.put("mEducationLevel", mEducationLevel);
        map.put("mEducationLevelKey", mEducationLevelKey);
        map.put("mPersonality", mPersonality);
        map.put("mInterest", mInterest);
        map.put("mPersonalityKey", mPersonalityKey);

        map.put("mLanguage", mLanguage);
        map.put("mLanguageKey", mLanguageKey);

        map.put("mInterestKey", mInterestKey);
        map.put("mSmoke", mSmoke);
        map.put("mSmokeKey", mSmokeKey);
        map.put("mReligion", mReligion);
        map.put("mReligionKey", mReligionKey);
        map.put("mLoverCriteria", mLoverCriteria);
        map.put("mLoverCriteriaKey", mLoverCriteriaKey);
        map.put("mAgeFrom", mAgeFrom);
        map.put("mAgeFromKey", mAgeFromKey);
        map.put("mAgeTo", mAgeTo);
        map.put("mAgeToKey", mAgeToKey);
        map.put("mHeightFrom", mHeightFrom);
        map.put("mHeightFromKey", mHeightFromKey);
        map.put("mHeightTo", mHeightTo);
        map.put("mHeightToKey", mHeightToKey);
        map.put("mBirthday", mBirthday);

        map.put("mProfileApproved", mProfileApproved);
        map.put("mNameApproved", mNameApproved);
        map.put("mTempProfile", mTempProfile);
        map.put("mTempName", mTempName);

        map.put("mFaceBook", mFaceBook);
        map.put("mWhatsApp", mWhatsApp);
        map.put("mWeChat", mWeChat);
        map.put("mLine", mLine);
        map.put("mWeibo", mWeibo);
        map.put("mInstagram", mInstagram);

        map.put("latestMessage", latestMessage);
        map.put("messageType", messageType);
        map.put("showAtTop", showAtTop);

        map.put("msgDateText", msgDateText);
        map.put("msgTimeText", msgTimeText);
        map.put("msgDateTimeText", msgDateTimeText);
        map.put("randomKey", mRandomKey);



        // The primitive flag and the false-initialised flags are unboxed directly. The nullable
        // account flags go through Boolean.TRUE.equals, so null is written as "false".
        map.put("mLockInEditProfile", mLockInEditProfile ? "true" : "false");
        map.put("mEmailConfirmed", Boolean.TRUE.equals(mEmailConfirmed) ? "true" : "false");
        map.put("mIsReplyCase", Boolean.TRUE.equals(mIsReplyCase) ? "true" : "false");
        map.put("mPhotoShowToPublic", Boolean.TRUE.equals(mPhotoShowToPublic) ? "true" : "false");
        map.put("mSubscribeEDM", Boolean.TRUE.equals(mSubscribeEDM) ? "true" : "false");
        map.put("mAccActive", Boolean.TRUE.equals(mAccActive) ? "true" : "false");

        map.put("mIsLiked", mIsLiked ? "true" : "false");
        map.put("mIsLikedMe", mIsLikedMe ? "true" : "false");
        map.put("mIsUnreadRecord", mIsUnreadRecord ? "true" : "false");
        map.put("mIsUnreadRecordSent", mIsUnreadRecordSent ? "true" : "false");
        map.put("mIsBookmarked", mIsBookmarked ? "true" : "false");
        map.put("mIsBlackListed", mIsBlackListed ? "true" : "false");
        map.put("mIsBlocked", mIsBlocked ? "true" : "false");
        map.put("mIsAskedUploadPic", mIsAskedUploadPic ? "true" : "false");
        map.put("mIsbothLikeUnread",  mIsbothLikeUnread ? "true" : "false");

        map.put("mReceiveEmailNotifyInterval", String.valueOf(mReceiveEmailNotifyInterval));
        map.put("mReceiveNotifyMsgInterval", String.valueOf(mReceiveNotifyMsgInterval));
        map.put("mReceiveBrowseNotifyInterval", String.valueOf(mReceiveBrowseNotifyInterval));
        map.put("mReceiveYNNotifyInterval", String.valueOf(mReceiveYNNotifyInterval));
        map.put("mReceiveBlogLikeNotifyInterval", String.valueOf(mReceiveBlogLikeNotifyInterval));
        // Only Boolean.FALSE writes "false", while null and true both write "true", which the
        // loader reads back as true. Example: a null mEnableNotificationSound is saved as "true"
        // and reloaded as true.
        map.put("mEnableNotificationSound", Boolean.FALSE.equals(mEnableNotificationSound) ? "false" : "true");
        map.put("mEnableNotificationVibrate", Boolean.FALSE.equals(mEnableNotificationVibrate) ? "false" : "true");
        map.put("mDisplayCulture", mDisplayCulture);
        map.put("unreadEmailNum", String.valueOf(unreadEmailNum));

        return map;
    }

    /**
     * Builds a small map with the server-style keys "pkey", "email", "password", "name", "gender"
     * and "displayLocation". Null values stay in the map, unlike in toJSONStringV2.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("pkey", mPkey);
        map.put("email", mEmail);

        map.put("password", mPassword);
        map.put("name", mName);
        map.put("gender", mGender);
        map.put("displayLocation", mLocation);

        // A missing token is sent as the four-letter text "null", not as a JSON null.
        if (mTokenInfo == null)
            map.put("Token", "null");
        else
            map.put("Token", mTokenInfo.toJSONString());
        return map;
    }

    /**
     * Wraps toMap in a JSONObject without first removing null values.
     */
    public String toJSONString() {
        return new JSONObject(toMap()).toString();
    }

    public String toJSONStringV2() {
        Map<String, String> map = toMapV2();
        // Removing through the values view deletes the whole entry for each null value, so absent
        // fields do not appear in the stored JSON and load back as null.
        map.values().removeAll(Collections.singleton(null));
        return new JSONObject(map).toString();
    }

    /**
     * True only when all five intervals equal -1. Example: four at -1 and
     * mReceiveBlogLikeNotifyInterval at 0 gives false, and so does a default or freshly parsed
     * Member whose intervals are all 0.
     */
    public boolean isDisableNotification() {
        if (mReceiveBrowseNotifyInterval == -1 && mReceiveEmailNotifyInterval == -1 && mReceiveNotifyMsgInterval == -1 && mReceiveYNNotifyInterval == -1 && mReceiveBlogLikeNotifyInterval == -1) {
            return true;
        } else {
            return false;
        }
    }

}
