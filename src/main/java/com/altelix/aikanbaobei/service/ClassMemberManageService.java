/*
 * Runs the two member-lookup commands: each builds a GET URL, sends it through
 * NetRequest.getJsonObjectRequest, and answers through returnMsgActivity with the same cmdId and
 * stamp the caller passed. A success parses the whole body with Gson into a
 * ClassMemberListResponse, stored under "memberList" with "s" set to true. A network error instead
 * sends "s" false and the localized error_fail_network text under "m". The superclass
 * executeCommand is called first for every command, before the id is checked.
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ClassMemberListResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;

import java.util.HashMap;

public class ClassMemberManageService extends ReLoginService {

	/* 搜索成员 */
	public static final String SEARCH_CLASS_MEMBER = "SEARCH_CLASS_MEMBER";

	/* 获取班级成员 */
	public static final String GET_CLASS_MEMBER = "GET_CLASS_MEMBER";

	public ClassMemberManageService() {
		super("ClassMemberManageService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap parramsMap, final long stamp) {
		// Superclass handling runs for every cmdId, including ids neither branch below recognises.
		super.executeCommand(cmdId, parramsMap, stamp);
		if (GET_CLASS_MEMBER.equals(cmdId)) {
			Object o = parramsMap.get("cid");
			String url = NetRequest.baseUrl + "/get/class/user/info.do";
			// The class filter is optional: a missing or blank cid leaves the URL without a query
			// string, while cid 12 gives ".../get/class/user/info.do?classId=12".
			if (o != null && !StringUtil.isBlank(o.toString())) {
				url = url + "?classId=" + o.toString();
			}
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					Gson gson = new Gson();
					// "s" is set to true for any body Gson can parse; the body's own status fields
					// are not checked here.
					ClassMemberListResponse classMemberListResponse = gson.fromJson(object.toString(), ClassMemberListResponse.class);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", true);
					map.put("memberList", classMemberListResponse);
					returnMsgActivity(cmdId, map, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", false);
					// Only a transport-level failure reaches this branch, so "m" here is always
					// the app's own message, not the server's.
					map.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, map, stamp);
				}
			});
		}
		else if (SEARCH_CLASS_MEMBER.equals(cmdId)) {
			// Both keys are required; a missing one throws NullPointerException from toString
			// before any request is made.
			String sCode = parramsMap.get("schoolCode").toString();
			String searchTerm = parramsMap.get("searchTerm").toString();
			// The term goes into the query as Base64 text, not as the raw characters the user
			// typed.
			searchTerm = Base64.encodeFromDefaultString(searchTerm);
			String url = NetRequest.baseUrl + "/get/search/%s/user/info.do?search=%s";
			// The first %s takes the school code and the second the encoded term, so school code
			// S1 gives ".../get/search/S1/user/info.do?search=<encoded term>".
			url = String.format(url, sCode, searchTerm);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					Gson gson = new Gson();
					ClassMemberListResponse classMemberListResponse = gson.fromJson(object.toString(), ClassMemberListResponse.class);
					
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", true);
					map.put("memberList", classMemberListResponse);
					returnMsgActivity(cmdId, map, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", false);
					map.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, map, stamp);
				}
			});
		}

	}

}
