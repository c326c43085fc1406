/*
 * Wraps a reply with a list "ir" of IntegralRecord entries, a flag "s" and text "m". No field
 * carries @SerializedName, so each key follows its field name under the Gson naming policy.
 */
package com.altelix.aikanbaobei.models.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IntegralRecordResponse implements Serializable {

    private List<IntegralRecord> ir = new ArrayList<>();
    private Boolean s;
    private String m;

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public List<IntegralRecord> getIr() {
        return ir;
    }

    public void setIr(List<IntegralRecord> ir) {
        this.ir = ir;
    }
}
