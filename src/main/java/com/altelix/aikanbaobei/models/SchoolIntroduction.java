/*
 * Carries a school's introduction text and its picture file IDs, both read by Gson as single
 * strings.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 园所介绍类
 *
 */
public class SchoolIntroduction implements Serializable
{
    @SerializedName("introduction")
    public String introduction; // 介绍

    @SerializedName("fileids")
    public String fileids; // 图片
}
