/*
 * Peer-unit resource subclass tagged with type code "SG", adding nothing to the PeerUnitRes parcel
 * layout.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class Storager extends PeerUnitRes {

    public Storager() {
        mResType = "SG";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Leaves mResType as read from the parcel rather than setting "SG".
     */
    protected Storager(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Storager> CREATOR = new Parcelable.Creator<Storager>() {
        @Override
        public Storager createFromParcel(Parcel in) {
            return new Storager(in);
        }

        @Override
        public Storager[] newArray(int size) {
            return new Storager[size];
        }
    };
}
