/*
 * Holds one allowed playback period for a video channel; Gson fills both fields from STARTDATE and
 * ENDDATE as plain strings, with no date parsing.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 视频通道播放时间段类
 *
 */
public class ChannelPlayTime implements Serializable
{
    @SerializedName("STARTDATE")
    public String startTime; //开始时间

    @SerializedName("ENDDATE")
    public String endTime; //结束时间
}
