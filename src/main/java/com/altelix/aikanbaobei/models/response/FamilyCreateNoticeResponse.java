/*
 * Wraps a reply with a Boolean flag "s" and a list of FamilyCreateNotice entries under "d". Gson
 * fills both; the list starts empty so callers can iterate it even when the reply lacks "d".
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FamilyCreateNoticeResponse implements Serializable{

    private Boolean s;
    @SerializedName("d")
    private List<FamilyCreateNotice> familyCreateNoticelist = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<FamilyCreateNotice> getFamilyCreateNoticelist() {
        return familyCreateNoticelist;
    }

    public void setFamilyCreateNoticelist(List<FamilyCreateNotice> familyCreateNoticelist) {
        this.familyCreateNoticelist = familyCreateNoticelist;
    }
}
