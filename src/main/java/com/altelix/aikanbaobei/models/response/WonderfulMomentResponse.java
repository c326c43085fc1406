/*
 * Wraps a reply with a flag "s", an "fDate" string and a list of WonderfulMoment entries read from
 * the key "list". The list starts as an empty ArrayList, so it stays usable when the key is
 * missing.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.WonderfulMoment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WonderfulMomentResponse implements Serializable {

    private Boolean s;
    private String fDate;
    @SerializedName("list")
    private List<WonderfulMoment> wonderfulMomentList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<WonderfulMoment> getWonderfulMomentList() {
        return wonderfulMomentList;
    }

    public void setWonderfulMomentList(List<WonderfulMoment> wonderfulMomentList) {
        this.wonderfulMomentList = wonderfulMomentList;
    }

    public String getfDate() {
        return fDate;
    }

    public void setfDate(String fDate) {
        this.fDate = fDate;
    }
}
