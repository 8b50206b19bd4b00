package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Box SDK's OAuth data: the access token made at sign-in.
 */
public class BoxAndroidOAuthData implements Parcelable {
	/**
	 * Only the access token is kept; the SDK's OAuth data also holds refresh token and expiry.
	 */
	private final String accessToken;

	public BoxAndroidOAuthData(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accessToken);
	}

	public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
		@Override
		public BoxAndroidOAuthData createFromParcel(Parcel in) {
			return new BoxAndroidOAuthData(in.readString());
		}

		@Override
		public BoxAndroidOAuthData[] newArray(int size) {
			return new BoxAndroidOAuthData[size];
		}
	};
}
