/*
 * Peer-unit resource subclass tagged with type code "IV", adding nothing to the PeerUnitRes parcel
 * layout.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class InputVideo extends PeerUnitRes {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected InputVideo(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InputVideo> CREATOR = new Parcelable.Creator<InputVideo>() {
        @Override
        public InputVideo createFromParcel(Parcel in) {
            return new InputVideo(in);
        }

        @Override
        public InputVideo[] newArray(int size) {
            return new InputVideo[size];
        }
    };

    /**
     * The Parcel constructor does not run this, so a restored object keeps whatever resource type
     * the parcel carried.
     */
    public InputVideo() {
        mResType = "IV";
    }
}
