/*
 * Represents one menu entry from the school menu JSON and maps its code to the screen class that
 * opens it. MenuCode pairs each code string with an Activity class. Teacher codes start with LS_
 * and parent codes with JZ_, and several codes in the two groups share one screen, such as LS_SPJK
 * and JZ_SSSP both opening MonitorActivity.
 */
package com.altelix.aikanbaobei.models;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.ui.activity.ClassManageActivity;
import com.altelix.aikanbaobei.ui.activity.ContactTeacherActivity;
import com.altelix.aikanbaobei.ui.activity.MonitorActivity;
import com.altelix.aikanbaobei.ui.activity.RecipeActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolBusActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolMomentActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolNoticeActivity;
import com.altelix.aikanbaobei.ui.activity.SignInClassActivity;
import com.altelix.aikanbaobei.ui.activity.TeachingManageActivity;
import com.altelix.aikanbaobei.ui.activity.WonderfulMomentActivity;

import java.io.Serializable;

public class MySchoolMenu implements Serializable
{

    public enum MenuCode
    {
        LS_SPJK("LS_SPJK", MonitorActivity.class), // 老师：视频监控

        LS_RYGL("LS_RYGL", ClassManageActivity.class), // 老师：人员管理

        LS_CPGL("LS_CPGL", RecipeActivity.class), // 老师：菜谱管理

        LS_TZGL("LS_TZGL", SchoolNoticeActivity.class), // 老师：通知管理

        LS_XYAQ("LS_XYAQ", SchoolBusActivity.class), // 老师：校园安全

        LS_SJGL("LS_SJGL", SignInClassActivity.class), // 老师：上下班管理

        LS_JXGL("LS_JXGL", TeachingManageActivity.class), // 老师：教学管理

        LS_JCSJ("LS_JCSJ", WonderfulMomentActivity.class), // 老师：精彩时间

        LS_XYFC("LS_XYFC", SchoolMomentActivity.class), // 老师：校园风采

        JZ_LXLS("JZ_LXLS", ContactTeacherActivity.class), // 家长：联系老师

        JZ_SSSP("JZ_SSSP", MonitorActivity.class), // 家长：实时视频

        JZ_KCB("JZ_KCB", TeachingManageActivity.class), // 家长：课程表

        JZ_YNTZ("JZ_YNTZ", SchoolNoticeActivity.class), // 家长：通知

        JZ_YNSP("JZ_YNSP", RecipeActivity.class), // 家长：食谱

        JZ_AQXC("JZ_AQXC", SchoolBusActivity.class), // 家长：安全行车

        JZ_JCSJ("JZ_JCSJ", WonderfulMomentActivity.class), // 家长：精彩时间

        JZ_XYFC("JZ_XYFC", SchoolMomentActivity.class), // 家长：校园风采

        JZ_QDDK("JZ_QDDK", SignInClassActivity.class); // 家长：签到打卡

        private String code;

        private Class<?> target;

        /**
         * Each code string repeats its constant name, so a lookup by code matches the enum names.
         */
        private MenuCode(String code, Class<?> target)
        {
            this.code = code;
            this.target = target;
        }

        /**
         * Scans the 18 constants in declaration order and returns the first target whose code
         * matches ignoring case. For example, getTarget("jz_kcb") returns
         * TeachingManageActivity.class. An unknown code returns null, and so does a null argument,
         * because equalsIgnoreCase(null) is false, so the result has to be checked before it is
         * used.
         */
        public static Class<?> getTarget(String code)
        {
            for (MenuCode m : MenuCode.values())
            {
                if (m.code.equalsIgnoreCase(code))
                {
                    return m.target;
                }
            }
            return null;
        }
    }

    @SerializedName("code")
    public String code; // 功能代码

    @SerializedName("text")
    public String text; // 功能名称

    @SerializedName("icon")
    public String icon; // 功能图标

    @SerializedName("role")
    public String role; // 角色代码

    /**
     * Has no SerializedName, so Gson binds it only from a key named schoolCode.
     */
    public String schoolCode; // 学校代码

}
