/*
 * Wraps a reply with a Boolean flag "s" and a list of FindYuanNotice rows under "d". The list
 * starts empty, so a reply missing "d" still gives an iterable list.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FindYuanNoticeResponse implements Serializable{

    private Boolean s;
    @SerializedName("d")
    private List<FindYuanNotice> findYuanNoticelist = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<FindYuanNotice> getFindYuanNoticelist() {
        return findYuanNoticelist;
    }

    public void setFindYuanNoticelist(List<FindYuanNotice> findYuanNoticelist) {
        this.findYuanNoticelist = findYuanNoticelist;
    }
}
