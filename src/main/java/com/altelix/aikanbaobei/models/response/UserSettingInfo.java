/*
 * Gson model of a user's profile values, each mapped from an upper-case JSON key and kept as a
 * string, so the sex code, the birthday text and the total score must be parsed by the reader; it
 * has only getters.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户基本信息（个人设置、积分页面）
 */
public class UserSettingInfo implements Serializable {

    @SerializedName("LOGOID")
    private String logoId; // 头像文件id

    @SerializedName("TRUENAME")
    private String name; // 姓名

    @SerializedName("SEX")
    private String sex; // 1:男 2:女

    @SerializedName("BIRTHDAY")
    private String birthday; // yyyy-MM-dd

    @SerializedName("TOTALSCORE")
    private String totalScore; // 总积分

    public String getLogoId() {
        return logoId;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getTotalScore() {
        return totalScore;
    }
}
