/*
 * Wraps one integer outcome code from binding a waiter and makes it Parcelable so it can travel in
 * an Intent or Bundle. writeToParcel and the Parcel constructor each handle exactly one int, so
 * they must change together. The value may be any int the server returns, not only these
 * constants.
 */
package ru.britezo.traktir.waiter.server;

import android.os.Parcel;
import android.os.Parcelable;

public class BindWaiterResult implements Parcelable {

	public static final int RESULT_NO_CONNECTION		= 0;
	public static final int RESULT_OK 					= 1;
	public static final int RESULT_NO_LICENSE			= 2;
	public static final int RESULT_WAITER_NOT_FOUND		= 4;
	public static final int RESULT_UNKNOWN_ERROR		= 8;
	public static final int RESULT_WRONG_WAITER			= 16;
	public static final int RESULT_LOGOUT				= 32;

	/**
	 * Set by ServerCommunication.bindWaiter when the host name cannot be resolved, rather than
	 * read from a server answer.
	 */
	public static final int RESULT_UNKNOWN_HOST 		= 64;


	private int result = RESULT_UNKNOWN_ERROR;

	public BindWaiterResult(int result) {
		this.result = result;
	}

	protected BindWaiterResult(Parcel in) {
		result = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(result);
	}

	@SuppressWarnings("unused")
	public static final Creator<BindWaiterResult> CREATOR = new Creator<BindWaiterResult>() {
		public BindWaiterResult createFromParcel(Parcel in) {
			return new BindWaiterResult(in);
		}

		public BindWaiterResult[] newArray(int size) {
			return new BindWaiterResult[size];
		}
	};

	public int getResult() {
		return result;
	}	

}
