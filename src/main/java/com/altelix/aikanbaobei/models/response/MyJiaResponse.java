/*
 * Gson model of the family screen data with no annotations, so each field maps from a JSON key
 * spelled exactly like the field, for example fId or isCreater. Boolean fields stay false when
 * their keys are missing, and the member list stays an empty list.
 */
package com.altelix.aikanbaobei.models.response;

import com.altelix.aikanbaobei.models.FamilyMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的家数据（/show/family/main.do、/change/myFamily 的返回，也缓存在本地）
 */
public class MyJiaResponse implements Serializable {

    private boolean f;//是否有家庭
    private String fId;//家庭编号
    private String fName;//家庭名称
    private String fileId;//家庭封面
    private boolean isCreater;//是否为家庭创建者
    private boolean cr;//可否创建家庭
    private boolean ch;//可否切换家庭
    private List<FamilyMember> familyMembers = new ArrayList<>();

    public boolean getF() {
        return f;
    }

    public String getfId() {
        return fId;
    }

    public String getfName() {
        return fName;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean getIsCreater() {
        return isCreater;
    }

    public boolean getCr() {
        return cr;
    }

    public boolean getCh() {
        return ch;
    }

    public List<FamilyMember> getFamilyMembers() {
        return familyMembers;
    }
}
