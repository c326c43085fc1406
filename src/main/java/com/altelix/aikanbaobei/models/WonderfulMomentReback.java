/*
 * Holds one reply to a moment post. Gson fills the ID, content, date, author and replied-to
 * person, and tid, which has no annotation, holds the parent WonderfulMoment's ID.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class WonderfulMomentReback implements Serializable
{
    @SerializedName("ID")
    public String rid;// 主键

    @SerializedName("CONTENT")
    public String rc; // 评论内容

    @SerializedName("CDATE")
    public Date cdate; // 创建日期

    @SerializedName("CREATER")
    public String creater;// 创建者

    @SerializedName("CREATERNAME")
    public String createrName;// 创建者名称

    /**
     * ARGUEDID and ARGUEDNAME map to target and targetName, the person being replied to.
     */
    @SerializedName("ARGUEDID")
    public String target;// 回复回复的人

    @SerializedName("ARGUEDNAME")
    public String targetName;// 回复回复的人名称

    public String tid;// 所属精彩时间ID
}
