package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Box SDK's folder as the folder picker returns it: its id.
 */
public class BoxAndroidFolder implements Parcelable {
	/**
	 * Only the id is kept and parcelled; the SDK's folder carries further fields.
	 */
	private final String id;

	public BoxAndroidFolder(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
	}

	public static final Creator<BoxAndroidFolder> CREATOR = new Creator<BoxAndroidFolder>() {
		@Override
		public BoxAndroidFolder createFromParcel(Parcel in) {
			return new BoxAndroidFolder(in.readString());
		}

		@Override
		public BoxAndroidFolder[] newArray(int size) {
			return new BoxAndroidFolder[size];
		}
	};
}
