package com.altelix.aikanbaobei.models.response;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Groups photos under one shot time: Gson reads the time from "SHOTTME", a Boolean "z" and the
 * PhotoCloud entries from "list". The list starts empty when "list" is absent.
 */
public class PhotoCloudList implements Serializable{

    @SerializedName("SHOTTME")
    private String shotTime;
    private Boolean z;
    @SerializedName("list")
    private List<PhotoCloud> photoCloudList = new ArrayList<>();

    public Boolean getZ() {
        return z;
    }

    public void setZ(Boolean z) {
        this.z = z;
    }

    public List<PhotoCloud> getPhotoCloudList() {
        return photoCloudList;
    }

    public void setPhotoCloudList(List<PhotoCloud> photoCloudList) {
        this.photoCloudList = photoCloudList;
    }

    /**
     * Builds a new string with every hyphen removed, for example "a-b-c" becomes "abc"; the stored
     * field keeps its hyphens.
     */
    public String getShotTime() {
        return shotTime.replace("-","");
    }

    public void setShotTime(String shotTime) {
        Log.e("eeeeeeeeeeeeeeeeeeeee","xxxxxxxxxxxxxxxxxxxxxxxxxxx");
        this.shotTime = shotTime;
    }
}
