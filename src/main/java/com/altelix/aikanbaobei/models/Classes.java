/*
 * Pairs a class ID and name, read by Gson from ID and CLASSNAME, with a local checked flag.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Classes implements Serializable
{
    @SerializedName("ID")
    public String cid;// 班级ID

    @SerializedName("CLASSNAME")
    public String cname; // 班级名称

    /**
     * 是否选中，非服务器数据
     */
    public boolean checked = false;

}
