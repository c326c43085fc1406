/*
 * Wraps a reply with a flag "s", text "m", an int count and two lists of EvaluationBabyInfo,
 * "myBabyList" and "allBabyList". Both lists start empty, so either key can be missing without
 * leaving a null list. The count is not checked against either list's size.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EvaluationBabyMainResponse implements Serializable{

    private Boolean s;
    private String m;
    /**
     * A primitive int, so it reads as 0 when the key is missing, while the Boolean "s" reads as
     * null.
     */
    private int count;
    /**
     * The annotation repeats the field name, which keeps the JSON key fixed if the field is later
     * renamed.
     */
    @SerializedName("myBabyList")
    private List<EvaluationBabyInfo> myBabyList = new ArrayList<>();
    @SerializedName("allBabyList")
    private List<EvaluationBabyInfo> allBabyList = new ArrayList<>();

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<EvaluationBabyInfo> getMyBabyList() {
        return myBabyList;
    }

    public void setMyBabyList(List<EvaluationBabyInfo> myBabyList) {
        this.myBabyList = myBabyList;
    }

    public List<EvaluationBabyInfo> getAllBabyList() {
        return allBabyList;
    }

    public void setAllBabyList(List<EvaluationBabyInfo> allBabyList) {
        this.allBabyList = allBabyList;
    }
}
