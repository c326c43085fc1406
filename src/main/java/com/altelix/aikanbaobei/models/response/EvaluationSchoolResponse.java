/*
 * Gson model whose only field is the school list under key d; it starts as an empty list, so a
 * reply without d still yields a usable list.
 */
package com.altelix.aikanbaobei.models.response;

import com.altelix.aikanbaobei.models.School;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 宝贝评选：某城市的学校列表
 */
public class EvaluationSchoolResponse implements Serializable {

    @SerializedName("d")
    private List<School> schoolList = new ArrayList<>();

    public List<School> getSchoolList() {
        return schoolList;
    }
}
