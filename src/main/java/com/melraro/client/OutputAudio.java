/*
 * Peer-unit resource subclass tagged with type code "OA", whose parcel layout is exactly that of
 * PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class OutputAudio extends PeerUnitRes {

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected OutputAudio(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<OutputAudio> CREATOR = new Parcelable.Creator<OutputAudio>() {
        @Override
        public OutputAudio createFromParcel(Parcel in) {
            return new OutputAudio(in);
        }

        @Override
        public OutputAudio[] newArray(int size) {
            return new OutputAudio[size];
        }
    };

    /**
     * Sets the type only for new objects; one rebuilt from a Parcel reads its type from the
     * stream.
     */
    public OutputAudio() {
        mResType = "OA";
    }
}
