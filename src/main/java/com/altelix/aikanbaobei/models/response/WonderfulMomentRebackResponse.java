/*
 * Wraps a reply with a Boolean flag "s" and a list of WonderfulMomentReback entries read from the
 * key "list". The list starts empty, so a reply missing "list" yields an empty list rather than
 * null.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.WonderfulMomentReback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WonderfulMomentRebackResponse implements Serializable{

    private Boolean s;
    @SerializedName("list")
    private List<WonderfulMomentReback> rebackList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<WonderfulMomentReback> getRebackList() {
        return rebackList;
    }

    public void setRebackList(List<WonderfulMomentReback> rebackList) {
        this.rebackList = rebackList;
    }
}
