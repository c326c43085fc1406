/*
 * Gson model of one application to join the kindergarten, read from upper-case JSON keys; recordId
 * comes from ID and date from CREATE_TIME. Only state has a setter, so it alone can change after
 * parsing, and it holds the same string codes the server sends.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 人员加入幼儿园的申请
 */
public class NoticeManage implements Serializable {
    @SerializedName("ID")
    private String recordId;
    /** 0 未处理 1 同意 2 拒绝 */
    @SerializedName("STATE")
    private String state;
    @SerializedName("LOGOID")
    private String logoId;
    /** 1 老师 2 宝宝 */
    @SerializedName("TYPE")
    private String type;
    @SerializedName("MOBILE")
    private String mobile;
    @SerializedName("TRUENAME")
    private String trueName;
    @SerializedName("CREATE_TIME")
    private String date;

    public String getRecordId() {
        return recordId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLogoId() {
        return logoId;
    }

    public String getType() {
        return type;
    }

    public String getMobile() {
        return mobile;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getDate() {
        return date;
    }
}
