/*
 * Holds one moment post with its replies as Gson reads them. The rebackList starts empty and
 * rebackMore starts at 1, and both keep those values when their keys are absent. Each
 * WonderfulMomentReback in the list carries its own tid, which names its parent post.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WonderfulMoment implements Serializable
{
    @SerializedName("ID")
    public String tid;// 主键

    @SerializedName("CONTENT")
    public String tc; // 主题内容

    @SerializedName("CL")
    public String zaned; // 赞人

    @SerializedName("CDATE")
    public Date cdate; // 创建日期

    @SerializedName("FILEIDS")
    public String fileIds;// 图片

    @SerializedName("LOGOID")
    public String logoId;// 用户头像

    /**
     * The likeCount and rebackAble primitives stay 0 when their keys are missing.
     */
    @SerializedName("LIKECOUNT")
    public int likeCount;// 赞数量

    @SerializedName("CREATER")
    public String creater;// 创建者

    @SerializedName("CREATERNAME")
    public String createrName;// 创建者名称

    @SerializedName("ROLECODE")
    public String role;// 创建者角色

    @SerializedName("F")
    public int rebackAble;// 是否能回复 0 不能 1可以

    /**
     * Has no annotation, so it is client-side state unless a rebackMore key appears.
     */
    public int rebackMore = 1;// 回复评论是否点击了显示更多

    @SerializedName("rebackList")
    public List<WonderfulMomentReback> rebackList = new ArrayList<WonderfulMomentReback>();

}
