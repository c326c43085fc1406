/*
 * Peer-unit resource subclass tagged with type code "IA", with no fields beyond PeerUnitRes.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

public class InputAudio extends PeerUnitRes {


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected InputAudio(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<InputAudio> CREATOR = new Parcelable.Creator<InputAudio>() {
        @Override
        public InputAudio createFromParcel(Parcel in) {
            return new InputAudio(in);
        }

        @Override
        public InputAudio[] newArray(int size) {
            return new InputAudio[size];
        }
    };

    /**
     * Only freshly built objects get "IA" here; the Parcel constructor takes the resource type
     * read from the parcel instead.
     */
    public InputAudio() {
        mResType = "IA";
    }
}
