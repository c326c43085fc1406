/*
 * Gson wrapper whose info object is read from key d and is null when that key is absent; the other
 * two fields map from keys of their own names.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserSettingInfoResponse implements Serializable {

    private Boolean s;
    private String m;
    @SerializedName("d")
    private UserSettingInfo info;

    public Boolean getS() {
        return s;
    }

    public String getM() {
        return m;
    }

    public UserSettingInfo getInfo() {
        return info;
    }
}
