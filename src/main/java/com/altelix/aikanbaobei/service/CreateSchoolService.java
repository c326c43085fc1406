/*
 * Sends school application requests chosen by cmdId: "apply" fetches an application, "create"
 * submits one built from a School object, and "info" looks up a school by school code and role
 * code. Each branch issues one JSON GET through NetRequest and answers later through
 * returnMsgActivity with the same cmdId and stamp, so a reply can be matched to its request.
 * Replies are maps that use "s" for the success flag, "d" for data and "m" for a message. On a
 * network error, every branch answers with "s" false and a fixed connection-error text.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;

import java.util.HashMap;

import org.json.JSONObject;

public class CreateSchoolService extends ReLoginService {


    /**
     * Keys under which the "info" command reads the school code and role code from params. Both
     * must be present, since toString is called on each.
     */
    public static final String EXTRA_SCHOOL_CODE = "schoolcode";
    public static final String EXTRA_ROLE_CODE = "rolecode";

    /**
     * Calls super first, then dispatches on cmdId with a case-insensitive match. Any other cmdId
     * sends no request and no reply from here.
     */
    @Override
    protected void executeCommand(final String cmdId, HashMap params,
                                  final long stamp) {
        super.executeCommand(cmdId, params, stamp);
        if (cmdId.equalsIgnoreCase("apply")) {

            String url = NetRequest.baseUrl + "/qrySchoolApply/school.do";
            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

                @Override
                public void response(Object ret) {
                    Log.e("o", ret.toString());
                    // The whole reply is first parsed into a generic map so "s" can be read. "s"
                    // must be a JSON boolean, because the cast and the unboxing need a non-null
                    // Boolean.
                    HashMap map = new Gson().fromJson(ret.toString(), HashMap.class);
                    boolean isful = (Boolean) map.get("s");
                    if (isful) {//若成功
                        try {
                            // Parses the raw text a second time with org.json to isolate the "d"
                            // object and bind it to School. The School replaces the nested generic
                            // map Gson built in the first pass.
                            JSONObject object = new JSONObject(ret.toString());
                            School c = new Gson().fromJson(object.getJSONObject("d").toString(), School.class);
                            map.put("d", c);
                        } catch (Exception e) {
                            // If "d" is missing, is not an object, or does not bind, the reply
                            // becomes a failure and the parse-error text is stored under "d".
                            map.put("s", false);
                            map.put("d", "数据解析出错");
                        }
                    }
                    // The map is returned whether "s" was true or false. A failed reply passes
                    // through with the server's own fields.
                    returnMsgActivity(cmdId, map, stamp);

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("errorr", error.toString());
                    //返回消息“网络连接错误”
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, map, stamp);
                }

            });


        } else if (cmdId.equalsIgnoreCase("create")) {
            // "param" must hold a School. Its fields become query parameters in this fixed order,
            // each appended as text, so a null field appears as "null".
            School c = (School) params.get("param");

            StringBuffer sb = new StringBuffer();
            sb.append(NetRequest.baseUrl);
            sb.append("/doAddSchoolApply/school.do?");

            sb.append("name=");
            // The name is trimmed and then Base64-encoded with the project's helper; the address
            // below is encoded the same way but not trimmed.
            sb.append(Base64.encodeFromDefaultString(c.name.trim()));

            sb.append("&starLevel=");
            sb.append(c.level);

            sb.append("&type=");
            sb.append(c.type);

            sb.append("&tNumber=");
            sb.append(c.teacherTotal);

            sb.append("&sNumber=");
            sb.append(c.studentTotal);

            sb.append("&area=");
            sb.append(c.area);

            sb.append("&schoolTel=");
            sb.append(c.schoolPhone);

            sb.append("&tel=");
            sb.append(c.managerPhone);

            sb.append("&provinceCode=");
            sb.append(c.region);

            sb.append("&cityCode=");
            sb.append(c.cityCode);

            sb.append("&longitude=");
            sb.append(c.longitude);

            sb.append("&latitude=");
            sb.append(c.latitude);

            sb.append("&address=");
            sb.append(Base64.encodeFromDefaultString(c.address));

            sb.append("&businessLicenseId=");
            sb.append(c.licence);

            sb.append("&doorPictureId=");
            sb.append(c.entrance);

            sb.append("&idCard=");
            sb.append(c.managerIdentity);

            sb.append("&schoolId=");
            sb.append(c.schoolId);
            Log.e("url", sb.toString());

            NetRequest.getJsonObjectRequest(this, sb.toString(),
                    new NetWorkListener() {

                        @Override
                        public void response(Object ret) {

                            Log.e("response", ret.toString());
                            // The create reply is passed back as parsed, with no check of "s" and
                            // no rebinding of "d".
                            HashMap map = new Gson().fromJson(ret.toString(), HashMap.class);
                            returnMsgActivity(cmdId, map, stamp);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e("errorr", error.toString());
                            error.printStackTrace();
                            HashMap map = new HashMap();
                            map.put("s", false);
                            map.put("m", "网络连接错误");
                            returnMsgActivity(cmdId, map, stamp);
                        }

                    });

        } else if (cmdId.equalsIgnoreCase("info")) {
            String schoolCode = params.get(EXTRA_SCHOOL_CODE).toString();
            String roleCode = params.get(EXTRA_ROLE_CODE).toString();
            // qrySchoolInfoByScode is a format template filled with the school code first and the
            // role code second.
            String url = String.format(NetRequest.qrySchoolInfoByScode, schoolCode, roleCode);

            NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

                @Override
                public void response(Object ret) {

                    Log.e("o", ret.toString());
                    HashMap map = new Gson().fromJson(ret.toString(), HashMap.class);
                    boolean isful = (Boolean) map.get("s");
                    if (isful) {//若成功
                        try {
                            JSONObject object = new JSONObject(ret.toString());
                            School c = new Gson().fromJson(object.getJSONObject("d").toString(), School.class);
                            map.put("d", c);
                            // Reading "f" and putting it back leaves the value as it was but
                            // requires it to be a Boolean or null. Any other type throws into the
                            // catch, and the reply becomes a parse failure.
                            Boolean isInsert = (Boolean) map.get("f");
                            map.put("f", isInsert);
                        } catch (Exception e) {
                            map.put("s", false);
                            map.put("d", "数据解析出错");
                        }
                    }
                    returnMsgActivity(cmdId, map, stamp);

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("errorr", error.toString());
                    //返回消息“网络连接错误”
                    HashMap map = new HashMap();
                    map.put("s", false);
                    map.put("m", "网络连接错误");
                    returnMsgActivity(cmdId, map, stamp);
                }

            });
        }
    }

}
