/*
 * Gson wrapper for a list of VideoChannel objects read from key d; it starts empty, so a reply
 * without d still gives an empty list.
 */
package com.altelix.aikanbaobei.models.response;

import com.google.gson.annotations.SerializedName;
import com.altelix.aikanbaobei.models.VideoChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoChannelListResponse implements Serializable {

    private Boolean s;
    @SerializedName("d")
    private List<VideoChannel> videoChannels = new ArrayList<>();

    public Boolean getS() {
        return s;
    }

    public List<VideoChannel> getVideoChannels() {
        return videoChannels;
    }
}
