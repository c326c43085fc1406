/*
 * Runs three class-administration commands: fetch a class's details, delete a class, and update
 * its name and video list. Each builds a GET URL from parramsMap values, sends it through
 * NetRequest, and answers through returnMsgActivity with the caller's cmdId and stamp. The info
 * command parses the body into a ClassVideoChannelListResponse, while delete and update forward
 * the body as a map from GsonUtil.getHashMap. A network error becomes "s" false plus the localized
 * network-failure text under "m".
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ClassVideoChannelListResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;
import java.util.Set;

/**
 * 班级视频修改
 */
public class ClassModifyService extends ReLoginService {

	public static final String CLASS_INFO = "CLASS_INFO";
	public static final String CLASS_DELETE = "CLASS_DELETE";
	public static final String CLASS_UPDATE = "CLASS_UPDATE";

	
	public ClassModifyService() {
		super("ClassModifyService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap parramsMap, final long stamp) {
		super.executeCommand(cmdId, parramsMap, stamp);
		if (CLASS_INFO.equals(cmdId)) {
			// cid is required; a missing value throws NullPointerException before the request is
			// sent.
			String url = NetRequest.baseUrl + "/show/class/" + parramsMap.get("cid").toString() + "/info.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					Gson gson = new Gson();
					ClassVideoChannelListResponse classVideoChannelListResponse = gson.fromJson(object.toString(), ClassVideoChannelListResponse.class);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// "s" is set to true whenever the body parses; the body's own status is not
					// checked.
					map.put("s", true);
					map.put("classVideoChannelListResponse", classVideoChannelListResponse);
					returnMsgActivity(cmdId, map, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", false);
					map.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, map, stamp);
				}
			});
		}
		else if (CLASS_DELETE.equals(cmdId)) {
			// This branch reads the lowercase key "scode" together with "cid", so a map built with
			// "sCode" for the other services fails here.
			String url = NetRequest.baseUrl + "/del/class/"
			+ parramsMap.get("scode").toString() + "/"
			+ parramsMap.get("cid").toString() + "/info.do";

			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					returnMsgActivity(cmdId, map, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", false);
					map.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, map, stamp);
				}
			});
		}
		else if (CLASS_UPDATE.equals(cmdId)) {
			
			// videoIds must be a Set; another type throws ClassCastException, and a missing value
			// throws NullPointerException at toString below.
			Set<String> videoIds = (Set<String>)parramsMap.get("videoIds");
			// The name is URL-encoded with Uri.encode, and the set's "[a, b]" form has its
			// brackets and spaces removed to give "a,b", in the set's iteration order; an empty
			// set sends an empty videoIds value.
			String url = NetRequest.baseUrl + "/update/class/"
			+ parramsMap.get("cid").toString() + "/info.do?className="
			+ Uri.encode(parramsMap.get("sName").toString())
			+ "&videoIds="+videoIds.toString().replace("[", "").replace("]", "").replace(" ", "");
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					returnMsgActivity(cmdId, map, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", false);
					map.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, map, stamp);
				}
			});
		}
	}

}
