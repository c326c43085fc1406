/*
 * Describes the user's current school context as Gson reads it: role, school, class, child and
 * user identifiers, plus flags for switching, monitoring and quitting. The menus list holds the
 * entries whose codes MySchoolMenu.MenuCode resolves to screens.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MySchool implements Serializable
{

    /**
     * Starts as an empty list, so it stays non-null when the menu key is absent.
     */
    @SerializedName("menu")
    public List<MySchoolMenu> menus = new ArrayList<MySchoolMenu>();

    @SerializedName("role")
    public String role; // 角色代码

    @SerializedName("logoId")
    public String logoId; // 校园标志

    @SerializedName("schoolCode")
    public String schoolCode; // 校园代码

    @SerializedName("sName")
    public String name; // 校园名称

    @SerializedName("classId")
    public String classId; // 班级ID

    @SerializedName("className")
    public String className; // 班级名称

    @SerializedName("childId")
    public String childId; // 当前孩子ID

    @SerializedName("userId")
    public String userId; // 用户帐号

    @SerializedName("state")
    public String state; // 二维码状态

    /**
     * Like video and quit, this primitive stays false when its key is missing from the JSON.
     */
    @SerializedName("ch")
    public boolean canChange; // 是否可以移动端切换

    @SerializedName("video")
    public boolean video; // 是否显示监控

    @SerializedName("quit")
    public boolean quit; // 是否显示退出

    @SerializedName("fList")
    public List<String> fList; // 进入家庭圈的字段
}
