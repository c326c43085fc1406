/*
 * Wraps a reply with a flag "s", an "fDate" string and a list of SchoolNotice entries read from
 * the key "list". The list starts as an empty ArrayList, so callers never see null when "list" is
 * absent.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.SchoolNotice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchoolNoticeResponse implements Serializable{

    private Boolean s;
    /**
     * Kept as a raw string with no parsing, keyed by the field name because it has no annotation.
     */
    private String fDate;
    @SerializedName("list")
    private List<SchoolNotice> schoolNoticeList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<SchoolNotice> getSchoolNoticeList() {
        return schoolNoticeList;
    }

    public void setSchoolNoticeList(List<SchoolNotice> schoolNoticeList) {
        this.schoolNoticeList = schoolNoticeList;
    }

    public String getfDate() {
        return fDate;
    }

    public void setfDate(String fDate) {
        this.fDate = fDate;
    }
}
