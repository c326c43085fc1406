/*
 * Wraps a reply with a flag "s", text "m" and a list of EvaluationBabyInfo entries under "d". The
 * list starts as an empty ArrayList, so getSignUpList returns an empty list, not null, when "d" is
 * absent.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EvaluationSignUpNResponse implements Serializable{

    private Boolean s;
    private String m;
    @SerializedName("d")
    private List<EvaluationBabyInfo> signUpList = new ArrayList<>();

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

    public List<EvaluationBabyInfo> getSignUpList() {
        return signUpList;
    }

    public void setSignUpList(List<EvaluationBabyInfo> signUpList) {
        this.signUpList = signUpList;
    }
}
