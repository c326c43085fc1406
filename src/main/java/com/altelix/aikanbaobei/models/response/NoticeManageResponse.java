/*
 * Wraps a reply with a Boolean flag "s" and a list of NoticeManage entries under "d". The list
 * starts as an empty ArrayList, so it is not null when "d" is missing.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeManageResponse implements Serializable{

    private Boolean s;
    @SerializedName("d")
    private List<NoticeManage> noticeManageList = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<NoticeManage> getNoticeManageList() {
        return noticeManageList;
    }

    public void setNoticeManageList(List<NoticeManage> noticeManageList) {
        this.noticeManageList = noticeManageList;
    }
}
