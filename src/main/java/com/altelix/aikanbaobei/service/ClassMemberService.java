/*
 * Runs six member-management commands, each a GET request whose identifiers are placed as URL path
 * segments taken from parramsMap. A success turns the JSON body into a map with
 * GsonUtil.getHashMap and forwards it through returnMsgActivity under the same cmdId and stamp.
 * The two modify commands also copy request values into that map, so the receiver gets back what
 * it asked to change. Any network error is reported as "s" false with the localized
 * error_fail_network text under "m". Every key a branch reads must be present, because each is
 * passed through toString without a null check.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

/**
 * 班级
 */
public class ClassMemberService extends ReLoginService {
	/**
	 * Command ids that callers pass as cmdId; each selects exactly one branch of executeCommand.
	 */
	public static final String GET_CHILD_INFO = "GET_CHILD_INFO";
	public static final String GET_TEACHER_INFO = "GET_TEACHER_INFO";

	public static final String DELETE_SCHOOL_MEMBER = "DELETE_SCHOOL_MEMBER";
	public static final String MODIFY_MEMBER_CLASS = "MODIFY_MEMBER_CLASS";
	public static final String MODIFY_MEMBER_ROLE = "MODIFY_MEMBER_ROLE";
	/** 个人考勤记录 */
	public static final String GET_SIGN_IN_RECORD = "GET_SIGN_IN_RECORD";

	public ClassMemberService() {
		super("ClassMemberService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap parramsMap, final long stamp) {
		super.executeCommand(cmdId, parramsMap, stamp);
		if (GET_CHILD_INFO.equals(cmdId)) {
			// userId is the only path segment, e.g. userId 7 gives ".../show/child/7/info.do".
			String url = NetRequest.baseUrl + "/show/child/" + parramsMap.get("userId").toString() + "/info.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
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
		else if (GET_TEACHER_INFO.equals(cmdId)) {
			// userId goes in the path while sCode goes in the query string; both are required.
			String url = NetRequest.baseUrl + "/show/teacher/" + parramsMap.get("userId").toString() + "/info.do" + "?sCode=" + parramsMap.get("sCode").toString();
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					// The raw body is logged at error level before it is parsed.
					Log.e("E", object.toString());
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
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
		else if (DELETE_SCHOOL_MEMBER.equals(cmdId)) {
			// The segments are positional (sCode, classId, userId, type), so swapping two changes
			// which value the endpoint receives in each slot.
			String url = NetRequest.baseUrl + "/del/user/from/"
			+ parramsMap.get("sCode").toString() + "/"
			+ parramsMap.get("classId").toString() + "/"
			+  parramsMap.get("userId").toString() + "/"
			+ parramsMap.get("type").toString() + "/info.do";

			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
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
		else if (MODIFY_MEMBER_CLASS.equals(cmdId)) {
			String url = NetRequest.baseUrl + "/update/class/"
			+ parramsMap.get("sCode").toString() + "/"
			+ parramsMap.get("classId").toString() + "/"
			+ parramsMap.get("userId").toString() + "/info.do";

			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					// The request's userId, className and classId are added to the server's reply
					// so the receiver knows which member moved to which class; className is not
					// sent to the server but must still be present, or toString throws inside this
					// callback.
					map.put("userId", parramsMap.get("userId").toString());
					map.put("className", parramsMap.get("className").toString());
					map.put("classId", parramsMap.get("classId").toString());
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
		else if (MODIFY_MEMBER_ROLE.equals(cmdId)) {
			// role sits between sCode and userId in the path.
			String url = NetRequest.baseUrl + "/update/role/"
			+ parramsMap.get("sCode").toString() + "/"
			+ parramsMap.get("role").toString() + "/"
			+ parramsMap.get("userId").toString() + "/info.do";

			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					// role and rn are echoed back alongside the reply; rn is never sent to the
					// server, yet a missing rn throws here after the server has already applied
					// the change.
					map.put("role", parramsMap.get("role").toString());
					map.put("rn", parramsMap.get("rn").toString());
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
		else if (GET_SIGN_IN_RECORD.equals(cmdId)) {
			// sid and userId form the path, e.g. sid 3 and userId 7 give
			// ".../get/sign/record/3/7/info.do".
			String url = NetRequest.baseUrl + "/get/sign/record/"
			+ parramsMap.get("sid").toString() + "/"
			+ parramsMap.get("userId").toString() + "/info.do";

			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					// The attendance reply is forwarded exactly as parsed, with no fields added.
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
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
