/*
 * Gson model of one points history row; all four values, operation type and score included, are
 * raw strings from the upper-case keys, so optype is compared as text and score must be parsed
 * before any arithmetic.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 一条积分记录
 */
public class IntegralRecord implements Serializable {

    @SerializedName("TIME")
    private String time; // 时间

    @SerializedName("NAME")
    private String name; // 积分项目

    @SerializedName("OPTYPE")
    private String optype; // 1:加分 其他:减分

    @SerializedName("SCORE")
    private String score; // 分数

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getOptype() {
        return optype;
    }

    public String getScore() {
        return score;
    }
}
