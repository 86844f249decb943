/*
 * Value object for one user photo. It can be built from a server JSON object, from a bare URL, or
 * from a Parcel, and it can be written back to a Parcel for passing between Android components.
 * writeToParcel and the Parcel constructor must handle the same nine fields in the same order,
 * because a Parcel is read back in sequence.
 */
package com.galtetia.premium.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable {

	/******
	 * variable
	 ******/
	public String mPkey;
	public String mUserPKey;
	public String mPhotoURL;
	public String mApprovalStatus;
	public Boolean mMainPhoto; // 是否為"大頭貼"相片
	public Boolean mIsCropped;
	public Boolean mCanCrop;
	public String mType;
	public String mCreatedDate;
	
	/**
	 * mUserLiked and mLikeNum are not set by any constructor here and are not written to the
	 * parcel, so they are null after unparceling.
	 */
	public String mUserLiked;
	public String mLikeNum;

	/******
	 * init
	 ******/
	public Photo() {

	}

	/**
	 * Fills only six fields; mUserPKey, mIsCropped and mType stay null. A null dataDict leaves
	 * every field null.
	 */
	public Photo(JSONObject dataDict) throws JSONException {
		if (dataDict == null) {
			return;
		}

		this.mPkey = dataDict.optString("pkey", null);
		this.mCreatedDate = dataDict.optString("createdDate", null);
		this.mPhotoURL = dataDict.optString("photo", null);
		this.mApprovalStatus = dataDict.optString("approvalStatus", null);
		this.mMainPhoto = dataDict.optBoolean("mainPhoto", false);
		this.mCanCrop = dataDict.optBoolean("canCrop", false);
	}

	/**
	 * Sets every parceled field, using "" and false rather than null.
	 */
	public Photo(String url) {
		this.mPkey = "";
		this.mUserPKey = "";
		this.mPhotoURL = url;
		this.mApprovalStatus = "";
		this.mMainPhoto = false;
		this.mIsCropped = false;
		this.mCanCrop = false;
		this.mType = "";
		this.mCreatedDate = "";
	}

	public Photo(Parcel in) {
		this.mPkey = in.readString();
		this.mUserPKey = in.readString();
		this.mPhotoURL = in.readString();
		this.mApprovalStatus = in.readString();
		// Booleans travel as ints: 1 is read back as true and any other value as false.
		this.mMainPhoto = in.readInt() == 1;
		this.mIsCropped = in.readInt() == 1;
		this.mCanCrop = in.readInt() == 1;
		this.mType = in.readString();
		this.mCreatedDate = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.mPkey);
		out.writeString(this.mUserPKey);
		out.writeString(this.mPhotoURL);
		out.writeString(this.mApprovalStatus);
		// flags left unset (e.g. by the JSON constructor) are written as false
		out.writeInt(Boolean.TRUE.equals(this.mMainPhoto) ? 1 : 0);
		out.writeInt(Boolean.TRUE.equals(this.mIsCropped) ? 1 : 0);
		out.writeInt(Boolean.TRUE.equals(this.mCanCrop) ? 1 : 0);
		out.writeString(this.mType);
		out.writeString(this.mCreatedDate);
	}

	/**
	 * Creator that the Parcel machinery uses to rebuild Photo instances and arrays of them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
