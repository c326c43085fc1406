/*
 * Gson model of the rate query reply: each field is read from the short JSON key in its
 * annotation, and the rate list comes from key d.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 中国移动资费查询的返回
 */
public class ChinaMobileRateResponse implements Serializable {

    @SerializedName("s")
    private boolean s;
    @SerializedName("m")
    private String m;
    @SerializedName("ecid")
    private String ecid; // 集团编号
    @SerializedName("d")
    private List<ChinaMobileRate> rateList = new ArrayList<ChinaMobileRate>(); // 资费列表

    public boolean getS() {
        return s;
    }

    public String getM() {
        return m;
    }

    public String getEcid() {
        return ecid;
    }

    public List<ChinaMobileRate> getRateList() {
        return rateList;
    }
}
