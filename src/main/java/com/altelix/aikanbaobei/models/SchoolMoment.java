/*
 * Holds one school showcase post read by Gson. CDATE becomes a java.util.Date, so parsing depends
 * on how the Gson instance used is configured for dates.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class SchoolMoment implements Serializable
{
    @SerializedName("ID")
    public String tid;// 主键

    @SerializedName("TITLE")
    public String title;// 主题

    @SerializedName("CONTENT")
    public String tc; // 主题内容

    @SerializedName("CL")
    public String zaned; // 赞人

    @SerializedName("CDATE")
    public Date cdate; // 创建日期

    @SerializedName("FILEID")
    public String fileIds;// 图片

    /**
     * Stays 0 when the LIKECOUNT key is absent.
     */
    @SerializedName("LIKECOUNT")
    public int likeCount;// 赞数量
}
