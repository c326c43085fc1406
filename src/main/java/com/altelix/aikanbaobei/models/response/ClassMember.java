/*
 * Gson model of one class member, mapped from the upper-case JSON keys in the annotations; every
 * field, the type code included, is a string, and the model has only getters.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 班级成员
 */
public class ClassMember implements Serializable {
    @SerializedName("USERID")
    private String userId;
    @SerializedName("TRUENAME")
    private String trueName;
    @SerializedName("LOGOID")
    private String logoId;
    /** 1 老师 2 宝宝 */
    @SerializedName("TYPE")
    private String type;

    public String getUserId() {
        return userId;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getLogoId() {
        return logoId;
    }

    public String getType() {
        return type;
    }
}
