/*
 * Describes a device or resource on the network: its puid, resource type and index, enabled and
 * online flags, position and descriptive strings. It is a TSNode that can be sent through an
 * Android Parcel, keyed in a parent's child map by its puid. Subclasses append their own fields to
 * the same Parcel stream, so the write and read order of every field here is part of their layout
 * too.
 */
package com.melraro.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.melraro.channel.MC;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class PeerUnit extends TSNode {

    /**
     * Defaults to an empty string, so a new unit's id is "" until this is set.
     */
    protected String mPuid = "";
    protected String mResType = "ST";
    protected int mResIdx = 0;
    protected boolean mEnable = true;
    protected boolean mOnline = true;
    protected double mLongitude = 0;
    protected double mLatitude = 0;

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    protected String mImmitted;
    protected String mModel;
    protected String mType;
    protected String mManufactureID;
    protected String mHardwareVersion;
    protected String mSoftwareVersion;
    protected String mDeviceId;

    protected String mRemark;



    /**
     * Reads fields in exactly the order writeToParcel writes them; longitude and latitude come
     * after the software version, not in declaration order.
     */
    protected PeerUnit(Parcel in) {
        super(in);
        mPuid = in.readString();
        mResType = in.readString();
        mResIdx = in.readInt();
        // Booleans travel as ints, and any value other than 1 reads back as false.
        mEnable = in.readInt() == 1;
        mOnline = in.readInt() == 1;
        mImmitted = in.readString();
        mModel = in.readString();
        mType = in.readString();
        mManufactureID = in.readString();
        mHardwareVersion = in.readString();
        mSoftwareVersion = in.readString();
        mLongitude = in.readDouble();
        mLatitude = in.readDouble();
        mDeviceId = in.readString();
        mRemark = in.readString();
    }

    /**
     * Writes TSNode fields first, then this class's, and subclasses append after this; changing
     * the order breaks every restored PeerUnit subclass.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPuid);
        dest.writeString(mResType);
        dest.writeInt(mResIdx);
        dest.writeInt(mEnable ? 1 : 0);
        dest.writeInt(mOnline ? 1 : 0);

        dest.writeString(mImmitted);
        dest.writeString(mModel);
        dest.writeString(mType);
        dest.writeString(mManufactureID);
        dest.writeString(mHardwareVersion);
        dest.writeString(mSoftwareVersion);

        dest.writeDouble(mLongitude);
        dest.writeDouble(mLatitude);
        dest.writeString(mDeviceId);

        dest.writeString(mRemark);
    }

    public static final Parcelable.Creator<PeerUnit> CREATOR = new Parcelable.Creator<PeerUnit>() {
        @Override
        public PeerUnit createFromParcel(Parcel in) {
            return new PeerUnit(in);
        }

        @Override
        public PeerUnit[] newArray(int size) {
            return new PeerUnit[size];
        }
    };

    /**
     * Keyed by puid alone; PeerUnitRes overrides this so several resources of one unit get
     * distinct keys.
     */
    @Override
    public String id() {
        return mPuid;
    }

    /**
     * Joins puid, type and index with underscores; example: puid "P1", type "IV", index 0 gives
     * "P1_IV_0".
     */
    public final String generateResId() {
        return String.format("%s_%s_%d", mPuid, mResType, mResIdx);
    }

    /**
     * Delegates to the MCHelper overload that takes this single unit.
     */
    public int queryPuidRes(MC mc) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return MCHelper.queryPUIDRes(mc, this);
    }

    public PeerUnit() {

    }

    public String getResType() {
        return mResType;
    }

    public String getPuid() {
        return mPuid;
    }

    public int getResIdx() {
        return mResIdx;
    }
    /**
     * The constant is on the left, so a null mType yields false rather than an exception.
     */
    public boolean isENC(){
        return "ENC".equals(mType);
    }

    public boolean isWENC(){
        return "WENC".equals(mType);
    }

    public boolean isOnline() {
        return mOnline;
    }

    public boolean isEnable() {
        return mEnable;
    }

    public String getModel() {
        return mModel;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    public double getLng() {
        return mLongitude;
    }

    public double getLat() {
        return mLatitude;
    }

    public void setName(String res_name) {
        mName = res_name;
    }


}
