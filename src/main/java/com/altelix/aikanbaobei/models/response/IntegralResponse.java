/*
 * Gson model: totalScore is read from key TOTALSCORE, and the other two fields from keys of their
 * own names.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 总积分
 */
public class IntegralResponse implements Serializable {

    private Boolean s;
    private String m;
    @SerializedName("TOTALSCORE")
    private String totalScore;
}
