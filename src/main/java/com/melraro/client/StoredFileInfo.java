/*
 * Plain record for a stored file: identity, path, size, time span, and source and destination
 * resources.
 */
package com.melraro.client;

public class StoredFileInfo {
    public String mID;
    public String mName;
    public String mPath;
    public long mSize;
    public long mBeginUTCSecond;
    public long mEndUTCSecond;
    public String mReason;
    public int mOffset = 0;
    //SK
    public String mSrcPuid;
    public String mSrcResType;
    public int mSrcResIdx;

    //DK
    public String mDstPuid;
    public String mDstResType;
    public int mDstIdx;

    /**
     * Example: begin 1000 and end 1600 give 600. The difference is not checked, so reversed bounds
     * come out negative.
     */
    public int lengthInSecond() {
        return (int) (mEndUTCSecond - mBeginUTCSecond);
    }
}
