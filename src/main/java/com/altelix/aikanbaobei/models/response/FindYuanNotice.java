package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Holds one notice row read from JSON, mapping the upper-case keys STATE, NAME, CREATE_TIME and
 * SNAME onto Java fields.
 */
public class FindYuanNotice implements Serializable{
    @SerializedName("STATE")
    private String state;
    @SerializedName("NAME")
    private String name;
    /**
     * Bound to CREATE_TIME and kept as the raw string; nothing here parses or reformats it.
     */
    @SerializedName("CREATE_TIME")
    private String date;
    @SerializedName("SNAME")
    private String sname;

    public String getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getSname() {
        return sname;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }
}
