/*
 * Gson model of one child's entry in the evaluation feature, filled from upper-case JSON keys and
 * exposed only through getters. Every field, flags, counts and codes included, holds the raw
 * string the server sent, so readers must parse state, classId and clickCount themselves and
 * expect null for any missing key.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 宝贝评选：一个宝宝及其报名（报名ID、照片、视频、点赞数）
 */
public class EvaluationBabyInfo implements Serializable {

    @SerializedName("NAME")
    private String name;// 宝宝姓名
    @SerializedName("LOGOID")
    private String logoId;// 头像（报名封面）
    @SerializedName("STATE")
    private String state;// 0未报名 1已报名
    @SerializedName("EID")
    private String eid;// 报名ID
    @SerializedName("SID")
    private String sid;// 幼儿ID
    @SerializedName("SCHOOLCODE")
    private String schoolCode;
    @SerializedName("SCHOOLNAME")
    private String schoolName;
    @SerializedName("CLASSID")
    private String classId;// 年级 1小班 2中班 3大班
    /**
     * Holds several ids in one string; split it on ',' to get each photo id, and expect null when
     * the key is absent.
     */
    @SerializedName("FILEIDS")
    private String fileIds;// 报名照片，逗号分隔
    @SerializedName("VIDEOID")
    private String videoId;
    @SerializedName("VIDEOIMG")
    private String videoImg;// 视频缩略图
    @SerializedName("CLICKCOUNT")
    private String clickCount;// 点赞数

    public String getName() {
        return name;
    }

    public String getLogoId() {
        return logoId;
    }

    public String getState() {
        return state;
    }

    public String getEid() {
        return eid;
    }

    public String getSid() {
        return sid;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getClassId() {
        return classId;
    }

    public String getFileIds() {
        return fileIds;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public String getClickCount() {
        return clickCount;
    }
}
