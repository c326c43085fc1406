/*
 * Peer-unit resource that adds a usable flag and is keyed by the combined resource id rather than
 * the bare puid.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class PeerUnitRes extends PeerUnit {

    protected boolean mUsable = true;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after every PeerUnit field; the Parcel constructor reads it last, after
        // super(in).
        dest.writeInt(mUsable ? 1 : 0);
    }

    protected PeerUnitRes(Parcel in) {
        super(in);
        // Only the value 1 reads back as usable.
        mUsable = in.readInt() == 1;
    }

    public static final Parcelable.Creator<PeerUnitRes> CREATOR = new Parcelable.Creator<PeerUnitRes>() {
        @Override
        public PeerUnitRes createFromParcel(Parcel in) {
            return new PeerUnitRes(in);
        }

        @Override
        public PeerUnitRes[] newArray(int size) {
            return new PeerUnitRes[size];
        }
    };

    /**
     * Using generateResId lets one parent hold several resources of the same puid, as long as type
     * or index differ.
     */
    @Override
    public String id() {
        return generateResId();
    }


    public boolean isUsable() {
        return mUsable;
    }

    public PeerUnitRes() {

    }
}
