/*
 * A device's GPS resource: MCHelper.newRes creates it for Res elements of type C.GPS, its
 * no-argument constructor sets the type string, and parcelling adds nothing beyond PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class GPS extends PeerUnitRes {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected GPS(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GPS> CREATOR = new Parcelable.Creator<GPS>() {
        @Override
        public GPS createFromParcel(Parcel in) {
            return new GPS(in);
        }

        @Override
        public GPS[] newArray(int size) {
            return new GPS[size];
        }
    };

    public GPS() {
        mResType = "GPS";
    }
}
