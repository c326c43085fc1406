/*
 * Runs two lookups: the teacher contact list for a school and the logged-in user's score records.
 * The teacher list is parsed straight into a ContactTeacherResponse. The score reply is first read
 * as a generic map to check "s" and only then parsed a second time to extract the record array.
 * Every outcome reaches the caller through returnMsgActivity with the original cmdId and stamp.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.ContactTeacherResponse;
import com.altelix.aikanbaobei.models.response.IntegralRecord;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ContactTeacherService extends ReLoginService {

	public static final String CONTACT_LIST_TEACHER = "CONTACT_LIST_TEACHER";
	public static final String SCORE_RECORD = "SCORE_RECORD";

	public ContactTeacherService() {
		super("ContactTeacherService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap parramsMap, final long stamp) {
		super.executeCommand(cmdId, parramsMap, stamp);

		if (CONTACT_LIST_TEACHER.equals(cmdId)) {
			// Only sCode is needed, giving ".../qryTeacherByScode/<sCode>/school.do".
			String url = NetRequest.baseUrl + "/qryTeacherByScode/"
			+ parramsMap.get("sCode").toString() + "/school.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				public void response(Object object) {
					Gson gson = new Gson();
					ContactTeacherResponse contactTeacherResponse = gson.fromJson(object.toString(), ContactTeacherResponse.class);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("s", true);
					map.put("contactTeacherResponse", contactTeacherResponse);
					// The server's "m" is also copied to the top level, so the receiver can read
					// it without unwrapping the response object.
					map.put("m", contactTeacherResponse.getM());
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
		}else if(SCORE_RECORD.equals(cmdId)){
			String userID = "/2c949a735815ed45015900abc2237412";//固定ID（积分请求都用它）和登录用户的手机号
			// The user part is read from the shared-preferences key "zzcUserName" at request time,
			// so the URL follows whichever user is currently stored.
			userID+="/" + SPUtils.getString(this, "zzcUserName");
			// Only page 1 is ever requested; no other page number is reachable from here.
			String pageNo = "/1";//页号
			String url = NetRequest.baseUrl + "/qryScoreRecord"
					+ userID + pageNo + "/score.do";
			System.out.println(" 2017-03-27 url : " + url);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void response(Object object) {			
					Log.e("积分记录response ：",object.toString());				
					// This first parse only reads "s"; a body without "s" throws
					// NullPointerException here, outside the try block below.
					HashMap<String,Object> temp = new Gson().fromJson(object.toString(), HashMap.class);
					String isSucceed  =  temp.get("s").toString();
					// Gson maps a JSON true to Boolean, whose toString is "true", so parseBoolean
					// gives true; any other value, including a string other than "true", counts as
					// failure.
					boolean result = Boolean.parseBoolean(isSucceed);
					if(result){
						try {
							// The body is parsed again with org.json to pull out the
							// "allScoreRecord" array, and the TypeToken lets Gson build an
							// ArrayList<IntegralRecord> despite generic type erasure.
							JSONObject obj  = new JSONObject(object.toString());
							ArrayList<IntegralRecord> arrylist_data;
							Gson gson = new Gson();
							String data    = obj.getJSONArray("allScoreRecord").toString();
							arrylist_data  = gson.fromJson(data, new TypeToken<ArrayList<IntegralRecord>>(){}.getType());	
							
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("s", true);
							map.put("allScoreRecord", arrylist_data);
							returnMsgActivity(cmdId, map, stamp);
						} catch (Exception e) {
							e.printStackTrace();
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("s", false);
							map.put("d", "数据解析错误");
							returnMsgActivity(cmdId, map, stamp);
							return;
						}			 
					}else{
						// When "s" is false, the server's own map, including its message, goes to
						// the receiver unchanged.
						returnMsgActivity(cmdId, temp, stamp);
					}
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
