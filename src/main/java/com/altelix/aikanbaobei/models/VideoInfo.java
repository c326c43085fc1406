/*
 * Holds the monitoring server settings as strings, namely the user, password, port, center
 * account, address and flag, plus the VideoChannel list taken from the list key.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频列表信息类
 *
 */
public class VideoInfo implements Serializable
{
    @SerializedName("VIDEOUSERNAME")
    public String videoUserName; // 监控用户名

    @SerializedName("VIDEOPASSWORD")
    public String videoPassword; // 监控密码

    /**
     * The port is a string and needs parsing before it is used as a number.
     */
    @SerializedName("VIDEOPORT")
    public String videoPort; // 监控端口号

    @SerializedName("VIDEOEPID")
    public String videoPID; // 监控中心账号

    @SerializedName("VIDEOADDRESS")
    public String videoAddress; // 监控地址IP

    @SerializedName("VIDEOFLAG")
    public String videoFlag; // 是否现在监控

    /**
     * Has no initializer, so it is null when the list key is absent.
     */
    @SerializedName("list")
    public ArrayList<VideoChannel> chennelList; // 视频通道集合
}
