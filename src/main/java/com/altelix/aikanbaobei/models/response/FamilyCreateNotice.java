/*
 * Gson model of one family join request or invitation, read from the upper-case JSON keys in the
 * annotations. Name, flag, state and date also have setters and can change after parsing; id,
 * userid and familyid have only getters.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 加入家庭的申请（FLAG 0）或邀请（FLAG 1）
 */
public class FamilyCreateNotice implements Serializable{
    @SerializedName("ID")
    private String id;
    @SerializedName("NAME")
    private String name;
    @SerializedName("FLAG")
    private String flag;
    @SerializedName("STATE")
    private String state;
    @SerializedName("CREATE_TIME")
    private String date;
    @SerializedName("USERID")
    private String userid;
    @SerializedName("FAMILYID")
    private String familyid;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }

    public String getState() {
        return state;
    }

    public String getDate() {
        return date;
    }

    public String getUserid() {
        return userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
