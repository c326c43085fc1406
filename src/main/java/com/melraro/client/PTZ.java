/*
 * Peer-unit resource subclass tagged with type code "PTZ", sharing the PeerUnitRes parcel layout.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PTZ extends PeerUnitRes {


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected PTZ(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<PTZ> CREATOR = new Parcelable.Creator<PTZ>() {
        @Override
        public PTZ createFromParcel(Parcel in) {
            return new PTZ(in);
        }

        @Override
        public PTZ[] newArray(int size) {
            return new PTZ[size];
        }
    };

    /**
     * Restored instances take the resource type from the parcel, not from this constructor.
     */
    public PTZ() {
        mResType = "PTZ";
    }
}
