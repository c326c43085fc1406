/*
 * Gson model of one teacher contact, read from the upper-case keys in the annotations; the three
 * values are plain strings with getters only, so they keep their parsed values.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 联系老师：老师的头像、姓名、手机
 */
public class ContactTeacher implements Serializable {

    @SerializedName("LOGOID")
    private String logoId;
    @SerializedName("NAME")
    private String name;
    @SerializedName("MOBILE")
    private String mobile;

    public String getLogoId() {
        return logoId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }
}
