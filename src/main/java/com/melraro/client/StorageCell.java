/*
 * Peer-unit resource subclass tagged with type code "SC", whose parcel layout is exactly that of
 * PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageCell extends PeerUnitRes {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected StorageCell(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<StorageCell> CREATOR = new Parcelable.Creator<StorageCell>() {
        @Override
        public StorageCell createFromParcel(Parcel in) {
            return new StorageCell(in);
        }

        @Override
        public StorageCell[] newArray(int size) {
            return new StorageCell[size];
        }
    };

    /**
     * Applies only to new objects; the Parcel constructor keeps the resource type stored in the
     * parcel.
     */
    public StorageCell() {
        mResType = "SC";
    }
}
