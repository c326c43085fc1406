/*
 * Gson model of one cloud album photo with three string fields from upper-case keys; the cover
 * flag stays a string, so compare it with "1" rather than treat it as a boolean.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 云相册的一张照片
 */
public class PhotoCloud implements Serializable{
    @SerializedName("FILEID")
    private String fileId;
    @SerializedName("USERID")
    private String userId;//上传者
    @SerializedName("COVERFLAG")
    private String coverFlag;//是否为家庭封面 0否 1是

    public String getFileId() {
        return fileId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCoverFlag() {
        return coverFlag;
    }
}
