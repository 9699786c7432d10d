package com.sybase.base.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A step-up contact number: phoneNumber is the formatted text shown to the user, rawPhoneNumber the
 * unformatted number sent to the server as the contact point (null until the login reply sets it).
 */
public class PhoneNumber implements Parcelable {
	public String phoneNumber = null;
	public String rawPhoneNumber = null;

	public PhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	protected PhoneNumber(Parcel in) {
		phoneNumber = in.readString();
		rawPhoneNumber = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phoneNumber);
		dest.writeString(rawPhoneNumber);
	}

	public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}

		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
