/*
 * Serves two list commands keyed by a school code: GET_CLASS_LIST and SCHOOL_VIDEO_CHANNEL_LIST
 * each build a URL from that code in para, fetch JSON, parse it with Gson into ClassListResponse
 * or VideoChannelListResponse, and return it with s true under classList or channelList. Network
 * errors in both reply with s false and the localized network-failure message under m.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ClassListResponse;
import com.altelix.aikanbaobei.models.response.VideoChannelListResponse;
import com.altelix.aikanbaobei.network.NetRequest;

import java.util.HashMap;

public class ClassManageService extends ReLoginService {

	public static final String SCHOOL_VIDEO_CHANNEL_LIST = "SCHOOL_VIDEO_CHANNEL_LIST";

	public static final String GET_CLASS_LIST = "GET_CLASS_LIST";

	public ClassManageService() {
		super("ClassManageService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap para, final long stamp) {
		super.executeCommand(cmdId, para, stamp);
		if(GET_CLASS_LIST.equals(cmdId)){
			// This command reads the key sCode, while SCHOOL_VIDEO_CHANNEL_LIST reads scode; map
			// lookups are case-sensitive, so a caller must use the matching spelling or toString
			// throws NullPointerException.
			String url = NetRequest.baseUrl + "/get/class/list/" + para.get("sCode").toString() + "/info.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("EE", response.toString());
					// Success is reported whenever the body parses, without checking any status
					// inside it; the parsed object is left for the caller to inspect.
					ClassListResponse classListResponse = new Gson().fromJson(response.toString(), ClassListResponse.class);
					HashMap para = new HashMap();
					para.put("classList",classListResponse);
					para.put("s", true);
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		}else if(SCHOOL_VIDEO_CHANNEL_LIST.equals(cmdId)){
			String url = NetRequest.baseUrl + "/get/video/list/" + para.get("scode").toString() + "/info.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void response(Object response) {
					// As with the class list, s is set to true for any body that parses.
					VideoChannelListResponse videoChannelListResponse = new Gson().fromJson(response.toString(), VideoChannelListResponse.class);
					HashMap para = new HashMap();
					para.put("channelList",videoChannelListResponse);
					para.put("s", true);
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		}
	}
}
