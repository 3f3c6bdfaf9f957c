/*
 * Carries a toast message with a type, and optionally a duration and a ViewGroup. Parceling writes
 * only the type and the message. A copy read from a Parcel therefore has duration 0 and a null
 * view.
 */
package ru.britezo.traktir.waiter.helpers;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;

public class ToastMessage implements Parcelable {

    /**
     * The type values are 1, 2 and 4. The class never checks or combines them and stores any int
     * it is given.
     */
    public static final int INFO = 1;
    public static final int CONFIRM = 2;
    public static final int ALERT = 4;
    /**
     * Stays 0 unless the four-argument constructor or setDuration sets it. It is also 0 after
     * unparceling.
     */
    private int duration = 0;
    private ViewGroup view = null;
    private int type;
    private String message;

    /**
     * Reads the type and then the message, in the same order writeToParcel writes them.
     */
    private ToastMessage(Parcel in) {
        type = in.readInt();
        message = in.readString();
    }

    public ToastMessage(String message) {
        this.message = message;
        // The one-argument form always uses INFO.
        this.type = INFO;
    }

    public ToastMessage(String message, int toastType) {
        this.message = message;
        this.type = toastType;
    }

    public ToastMessage(String message, int toastType, int duration, ViewGroup view) {
        this.message = message;
        this.type = toastType;
        this.duration = duration;
        this.view = view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(message);
    }

    public int getType() {
        return type;
    }

    public ViewGroup getView() {
        return view;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getMessage() {
        return message;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static final Parcelable.Creator<ToastMessage> CREATOR = new Parcelable.Creator<ToastMessage>() {
        @Override
        public ToastMessage createFromParcel(Parcel source) {
            return new ToastMessage(source);
        }

        @Override
        public ToastMessage[] newArray(int size) {
            return new ToastMessage[size];
        }
    };
}
