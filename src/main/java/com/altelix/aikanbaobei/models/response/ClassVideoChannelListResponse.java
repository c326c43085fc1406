/*
 * Gson model with no annotations, so each field maps from the JSON key of the same name; videoIds
 * is a set, so a repeated id is kept only once.
 */
package com.altelix.aikanbaobei.models.response;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 班级名称及其视频通道
 */
public class ClassVideoChannelListResponse implements Serializable {

    private Boolean s;
    private String className;
    private Set<String> videoIds = new HashSet<>();

    public Boolean getS() {
        return s;
    }

    public String getClassName() {
        return className;
    }

    public Set<String> getVideoIds() {
        return videoIds;
    }
}
