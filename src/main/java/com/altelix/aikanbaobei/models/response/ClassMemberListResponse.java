/*
 * Gson model of a class member list reply: className and classId map from keys of the same name,
 * while the members come from key d and stay an empty list when that key is absent.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassMemberListResponse implements Serializable {

    private Boolean s;
    private String className;
    private String classId;
    @SerializedName("d")
    private List<ClassMember> classMembers = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public String getClassName() {
        return className;
    }

    public String getClassId() {
        return classId;
    }

    public List<ClassMember> getClassMembers() {
        return classMembers;
    }
}
