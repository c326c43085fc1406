/*
 * Holds one rate entry read from JSON through Gson, with each field bound to an upper-case key by
 * @SerializedName. All three values stay strings, so a caller that needs the discount as a number
 * has to parse it.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChinaMobileRate implements Serializable{

    /**
     * The annotation, not the Java name, fixes the wire key, so renaming the field leaves the JSON
     * format unchanged.
     */
    @SerializedName("RATEID")
    private String rateId;
    @SerializedName("RATEDETAIL")
    private String rateDetail;
    @SerializedName("DISCOUNT")
    private String discount;

    public String getRateId() {
        return rateId;
    }

    public void setRateId(String rateId) {
        this.rateId = rateId;
    }

    public String getRateDetail() {
        return rateDetail;
    }

    public void setRateDetail(String rateDetail) {
        this.rateDetail = rateDetail;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
