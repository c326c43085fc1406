/*
 * Wraps a reply carrying a flag "s", text "m" and a single EvaluationBabyInfo under "d". The
 * object field starts as a new empty instance, so a reply without "d" gives an empty object rather
 * than null.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EvaluationBabySingleResponse implements Serializable {

    private Boolean s;
    private String m;
    @SerializedName("d")
    private EvaluationBabyInfo babyInfo = new EvaluationBabyInfo();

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

    public EvaluationBabyInfo getBabyInfo() {
        return babyInfo;
    }

    public void setBabyInfo(EvaluationBabyInfo babyInfo) {
        this.babyInfo = babyInfo;
    }
}
