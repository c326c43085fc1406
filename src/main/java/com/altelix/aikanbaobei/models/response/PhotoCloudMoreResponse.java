/*
 * Wraps a reply with a flag "s" and a single PhotoCloudList group under "d". The group starts as a
 * new empty instance, so it is not null when "d" is missing.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PhotoCloudMoreResponse implements Serializable{

    private Boolean s;
    @SerializedName("d")
    private PhotoCloudList photoCloudList = new PhotoCloudList();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public PhotoCloudList getPhotoCloudList() {
        return photoCloudList;
    }

    public void setPhotoCloudList(PhotoCloudList photoCloudList) {
        this.photoCloudList = photoCloudList;
    }
}
