/*
 * Wraps a reply with a flag "s", an "fDate" string and a list of SchoolMoment entries read from
 * the key "list". The list starts empty, so a reply without "list" still gives an iterable result.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.SchoolMoment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchoolMomentResponse implements Serializable {

    private Boolean s;
    /**
     * No annotation, so its key follows the field name; the accessors are named getfDate and
     * setfDate.
     */
    private String fDate;
    @SerializedName("list")
    private List<SchoolMoment> schoolMomentList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<SchoolMoment> getSchoolMomentList() {
        return schoolMomentList;
    }

    public void setSchoolMomentList(List<SchoolMoment> schoolMomentList) {
        this.schoolMomentList = schoolMomentList;
    }

    public String getfDate() {
        return fDate;
    }

    public void setfDate(String fDate) {
        this.fDate = fDate;
    }
}
