/*
 * Runs three class-schedule commands: read a month's course schedule, save one day's course entry,
 * and read a child's flower count. Each builds its URL in a StringBuffer, sends a GET through
 * NetRequest, and returns the GsonUtil map through returnMsgActivity with the caller's cmdId and
 * stamp. The first two commands add their request values to the reply so the receiver can match
 * the answer to what it asked for. A network error becomes "s" false with the localized
 * error_fail_network text under "m".
 */
package com.altelix.aikanbaobei.service;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;

public class CouserScheduleService extends ReLoginService {

	/** 查询课程表 */
	public static final String GET_COUSER_SCHEDULE = "GET_COUSER_SCHEDULE";

	/** 新增课程表每日课程信息 */
	public static final String DO_UPDATE_COURSE = "DO_UPDATE_COURSE";

	/** 查询红花 */
	public static final String GET_CHILD_SAFFLOWER = "GET_CHILD_SAFFLOWER";

	public CouserScheduleService() {
		super("CouserScheduleService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap parramsMap, final long stamp) {
		super.executeCommand(cmdId, parramsMap, stamp);
		if (GET_COUSER_SCHEDULE.equals(cmdId)) {
			Object o = parramsMap.get("cid");
			// date must be a String of at least seven characters; a null date throws
			// NullPointerException, and a shorter one throws StringIndexOutOfBoundsException at
			// substring.
			final String date = (String) parramsMap.get("date");

			StringBuffer buffer = new StringBuffer();
			buffer.append(NetRequest.baseUrl);
			// The path is appended directly after baseUrl, with no slash inserted between them.
			buffer.append("get/month/course/schedule/");
			// append(Object) writes a missing cid as the text "null" rather than throwing.
			buffer.append(o);
			buffer.append("/");
			// Only the first seven characters are sent, so a "YYYY-MM-DD" value requests the whole
			// "YYYY-MM" month.
			buffer.append(date.substring(0, 7));
			buffer.append("/info.do");

			NetRequest.getJsonObjectRequest(this, buffer.toString(), new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					// The full date is echoed back, because the request itself only carried the
					// month.
					map.put("date", date);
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
		else if (DO_UPDATE_COURSE.equals(cmdId)) {
			Object o = parramsMap.get("cid");
			// d goes into the path as-is, while course is Base64-encoded into the query; a missing
			// course throws NullPointerException at toString.
			final Object d = parramsMap.get("d");
			final Object course = parramsMap.get("course");
			StringBuffer buffer = new StringBuffer();
			buffer.append(NetRequest.baseUrl);
			buffer.append("add/course/schedule/");
			buffer.append(o);
			buffer.append("/");
			buffer.append(d);
			buffer.append("/info.do");
			buffer.append("?course=");
			buffer.append(Base64.encodeFromDefaultString(course.toString()));

			NetRequest.getJsonObjectRequest(this, buffer.toString(), new NetWorkListener() {

				@Override
				public void response(Object object) {
					HashMap<String, Object> map = GsonUtil.getHashMap(object.toString());
					// d and course are echoed back so the receiver can update the saved day
					// without keeping its own copy.
					map.put("d", d);
					map.put("course", course);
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
		else if (GET_CHILD_SAFFLOWER.equals(cmdId)) {
			// sid must be a String or null; any other type throws ClassCastException, whereas
			// childId may be any object and is appended through its toString.
			String sid = (String) parramsMap.get("sid");
			Object childId = parramsMap.get("childId");

			StringBuffer buffer = new StringBuffer();
			buffer.append(NetRequest.baseUrl);
			buffer.append("get/child/safflower/");
			buffer.append(sid);
			buffer.append("/");
			buffer.append(childId);
			buffer.append("/count.do");

			NetRequest.getJsonObjectRequest(this, buffer.toString(), new NetWorkListener() {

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

	}

}
