/*
 * Holds one school notice read by Gson. CDATE is parsed into a java.util.Date, so it depends on
 * the Gson date setup, while the pictures stay in one string.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class SchoolNotice implements Serializable
{
    @SerializedName("ID")
    public String tid;// 主键

    @SerializedName("TITLE")
    public String title;// 主题

    @SerializedName("CONTENT")
    public String tc; // 通知内容

    @SerializedName("CDATE")
    public Date cdate; // 创建日期

    @SerializedName("FILEID")
    public String fileIds;// 图片

    @SerializedName("CREATER")
    public String creater;// 创建者
}
