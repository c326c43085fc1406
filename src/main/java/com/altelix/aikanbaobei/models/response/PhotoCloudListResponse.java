/*
 * Wraps a reply with a flag "s", text "m", a "cbdate" string and, under "d", a list of
 * PhotoCloudList groups, each holding its own shot time and photos. Gson fills the fields; the
 * outer list starts empty, so a missing "d" yields no groups instead of null.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoCloudListResponse implements Serializable{

    private Boolean s;
    private String m;
    /**
     * No annotation, so the key follows the field name; the value is kept unparsed.
     */
    private String cbdate;
    @SerializedName("d")
    private List<PhotoCloudList> photoCloudList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getCbdate() {
        return cbdate;
    }

    public void setCbdate(String cbdate) {
        this.cbdate = cbdate;
    }

    public List<PhotoCloudList> getPhotoCloudList() {
        return photoCloudList;
    }

    public void setPhotoCloudList(List<PhotoCloudList> photoCloudList) {
        this.photoCloudList = photoCloudList;
    }
}
