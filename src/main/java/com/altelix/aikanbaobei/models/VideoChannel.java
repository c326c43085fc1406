/*
 * Describes one video channel as Gson reads it, including its list of ChannelPlayTime periods. The
 * state and sid fields have no annotation, so Gson binds them only from keys named state and sid.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频通道类
 *
 */
public class VideoChannel implements Serializable
{
    @SerializedName("ID")
    public String vid; // ID

    @SerializedName("VIDEOTEXT")
    public String vname; // 视频用户名称

    @SerializedName("VIDEOPUID")
    public String chennelId; // 通道ID号

    @SerializedName("VIDEOIDX")
    public String videoIdx; // 角标

    /**
     * Has no initializer, so it is null when the playtime key is absent.
     */
    @SerializedName("playtime")
    public ArrayList<ChannelPlayTime> playtimeList; // 时间段集合

    /**
     * 是否选择
     */
    public String state;

    /**
     * 校园标识
     */
    public String sid;
}
