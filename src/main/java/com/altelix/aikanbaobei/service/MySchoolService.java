/*
 * Fetches the school summary from the server, switches a child to another school, or rebuilds the
 * summary from a local cache. Each outcome goes to returnMsgActivity as a map with "s", "m" and
 * "data" keys, together with the caller's cmdId and stamp. The main command stores the raw text of
 * a successful reply through MenuCacheManager, and the local command reads that same string back.
 * So the local command finds data only after a main fetch has succeeded. The two network commands
 * answer later, from NetWorkListener callbacks.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.manager.MenuCacheManager;
import com.altelix.aikanbaobei.models.MySchool;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.StringUtil;

import java.util.HashMap;

public class MySchoolService extends ReLoginService {
	public static final String EXTRA_CHILD_ID = "childId";
	public static final String EXTRA_SCHOOL_CODE = "schoolCode";
	
	public static final String CMDID_MYSCHOOL_MAIN = "mySchool/main";
	public static final String CMDID_MYSCHOOL_MAIN_LOCAL = "CMDID_MYSCHOOL_MAIN_LOCAL";
	public static final String CMDID_CHANGE_SCHOOL = "change/mySchool";
	
	public MySchoolService() {
		super("MySchoolService");
	}
	@Override
	protected void executeCommand(final String cmdId, HashMap params, final long stamp) {
		super.executeCommand(cmdId, params, stamp);
		if(CMDID_MYSCHOOL_MAIN.equals(cmdId)){  
			String url = NetRequest.baseUrl + "/show/mySchool/main.do";
			Log.e("url", url);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("MySchoolService",error.toString());
					HashMap<String,Object> hash = new HashMap<String,Object>();
					hash.put("s", false);
					hash.put("m", "网络连接异常");
					returnMsgActivity(cmdId, hash, stamp);
				};
				
				public void response(Object response) {
					Log.e("MySchoolService",response.toString());
					// The reply is first read as a generic map so its "s" flag can be checked. The
					// cast unboxes that value, so a reply without a boolean "s" throws here.
					HashMap<String,Object> hash = new Gson().fromJson(response.toString(), HashMap.class);
					if (!(boolean) hash.get("s")) {
						returnMsgActivity(cmdId, hash, stamp);
						return;
					}
					// Only successful replies are cached. The raw text is kept rather than the
					// parsed object, so the local command can parse it again with the same
					// MySchool mapping.
					MenuCacheManager.saveMenuYuan(getApplicationContext(), response.toString());
					MySchool mySchool = new Gson().fromJson(response.toString(), MySchool.class);
					hash.put("s", true);
					hash.put("data", mySchool);
					returnMsgActivity(cmdId, hash, stamp);
				};
			});
		}else if(CMDID_CHANGE_SCHOOL.equals(cmdId)){
			// Both keys must be in params; a missing one throws on toString before any request is
			// sent.
			String schoolCode = params.get(EXTRA_SCHOOL_CODE).toString();
			String childId = params.get(EXTRA_CHILD_ID).toString();
			String url = String.format(NetRequest.changeSchool, schoolCode, childId);
			Log.e("url", url);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("MySchoolService",error.toString());
					HashMap<String,Object> hash = new HashMap<String,Object>();
					hash.put("s", false);
					hash.put("m", "网络连接异常");
					returnMsgActivity(cmdId, hash, stamp);
					
				};
				public void response(Object response) {
					Log.e("MySchoolService",response.toString());
					HashMap<String,Object> hash = new Gson().fromJson(response.toString(), HashMap.class);
					if (!(boolean) hash.get("s")) {
						returnMsgActivity(cmdId, hash, stamp);
						return;
					}
					// Unlike the main command, a successful school change is not written to the
					// menu cache.
					MySchool mySchool = new Gson().fromJson(response.toString(), MySchool.class);
					hash.put("s", true);
					hash.put("data", mySchool);
					returnMsgActivity(cmdId, hash, stamp);
					
				};
			});
		}else if(CMDID_MYSCHOOL_MAIN_LOCAL.equals(cmdId)){
			String cacheResponse = MenuCacheManager.getMenuYuan(getApplicationContext());
			HashMap<String, Object> hash = new HashMap<String, Object>();
			// A blank or absent cached string counts as having no stored summary, so nothing is
			// parsed.
			if(StringUtil.isBlank(cacheResponse)) {
				hash.put("s", false);
			}else{
				MySchool mySchool = new Gson().fromJson(cacheResponse,MySchool.class);
				hash.put("s", true);
				hash.put("data", mySchool);
				returnMsgActivity(cmdId, hash, stamp);
			}
		}
	}
}
