/*
 * Runs the baby-evaluation network commands: executeCommand first hands each call to the
 * ReLoginService parent, then matches cmdId against the ten command constants, builds a URL under
 * NetRequest.baseUrl from the para map and starts a request. Each callback packs its outcome into
 * a HashMap, with "s" as the success flag, "m" for a message, and either a parsed response object
 * or "d" data, and sends it back through returnMsgActivity with the same cmdId and stamp so the
 * caller can match the reply to its request. The two upload commands go through NetRequest's
 * file-upload helpers and consult needReLogin before replying. Blank or empty upload input gets an
 * immediate reply, and a cmdId this class does not match gets no reply from it.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.EvaluationBabyMainResponse;
import com.altelix.aikanbaobei.models.response.EvaluationBabySingleResponse;
import com.altelix.aikanbaobei.models.response.EvaluationSchoolResponse;
import com.altelix.aikanbaobei.models.response.EvaluationSignUpNResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.GsonUtil;
import com.altelix.aikanbaobei.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BabyEvaluationService extends ReLoginService {

	public static final String EVALUATION_MAIN = "EVALUATION_MAIN";//评选首页

	public static final String EVALUATION_SCHOOL_LIST = "EVALUATION_SCHOOL_LIST";//评选学校列表

	public static final String EVALUATION_BABY_SIGNUP = "EVALUATION_BABY_SIGNUP";//评选报名

	public static final String EVALUATION_BABY_SIGNUP_NAME = "EVALUATION_BABY_SIGNUP_NAME";//宝宝姓名

	public static final String EVALUATION_BABY_SIGNUP_GRID = "EVALUATION_BABY_SIGNUP_GRID";//图片grid

	public static final String EVALUATION_BABY_SIGNUP_REVERT = "EVALUATION_BABY_SIGNUP_REVERT";//还原报名图片

	public static final String EVALUATION_ZAN_ADD = "EVALUATION_ZAN_ADD";//评选点赞

	public static final String EVALUATION_VIDEO_UPLOAD = "EVALUATION_VIDEO_UPLOAD";//评选视频上传

	public static final String EVALUATION_IMAGE_UPLOAD = "EVALUATION_IMAGE_UPLOAD";//评选报名图片上传

	public static final String EVALUATION_INFO_COMMIT = "EVALUATION_INFO_COMMIT";//评选信息提交

	public BabyEvaluationService() {
		super("BabyEvaluationService");
	}

	/**
	 * Expects para to hold every key the chosen command reads; each is fetched with toString(), so
	 * a missing key throws NullPointerException before any request is sent. Results arrive later
	 * on the callbacks, not on return from this method.
	 */
	@Override
	protected void executeCommand(final String cmdId, HashMap para, final long stamp) {
		super.executeCommand(cmdId, para, stamp);
		if (EVALUATION_MAIN.equals(cmdId)) {
			String pageNo = para.get("pageNo").toString();
			String cityCode = para.get("cityCode").toString();
			String schoolCode = para.get("schoolCode").toString();
			String classId = para.get("classId").toString();
			// Only the name is Base64-encoded; the other values go into the path and query exactly
			// as their toString() gives them, so they must already be URL-safe.
			String name = Base64.encodeFromDefaultString(para.get("name").toString());
			// pageNo fills the path segment and the other four fill the query in the order given
			// to String.format, e.g. pageNo 2 gives .../qryBabyMain/2/babyChoose.do?CITYCODE=...
			String url = String.format(NetRequest.baseUrl + "/qryBabyMain/%s/babyChoose.do?CITYCODE=%s&SCHOOLCODE=%s&CLASSID=%s&NAME=%s", pageNo, cityCode, schoolCode, classId, name);
			Log.e("ssss", url);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					// Success is reported as soon as the body parses; its content is not checked
					// here, so the caller inspects evaluationBabyMainResponse itself.
					EvaluationBabyMainResponse evaluationBabyMainResponse = new Gson().fromJson(response.toString(), EvaluationBabyMainResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationBabyMainResponse", evaluationBabyMainResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					// Every network error maps to the same localized message; the VolleyError is
					// ignored, so the caller cannot tell one kind of failure from another through
					// this map.
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_SCHOOL_LIST.equals(cmdId)) {
			String cityCode = para.get("cityCode").toString();
			String url = String.format(NetRequest.baseUrl + "/qrySchoolByCityCode/%s/babyChoose.do", cityCode);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					EvaluationSchoolResponse evaluationSchoolResponse = new Gson().fromJson(response.toString(), EvaluationSchoolResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationSchoolResponse", evaluationSchoolResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_BABY_SIGNUP.equals(cmdId)) {
			// This command reads nothing from para; the URL is fixed.
			String url = NetRequest.baseUrl + "/getBabyInfoByPid/babyChoose.do";
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					EvaluationSignUpNResponse evaluationSignUpNResponse = new Gson().fromJson(response.toString(), EvaluationSignUpNResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationSignUpNResponse", evaluationSignUpNResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_BABY_SIGNUP_NAME.equals(cmdId)) {
			String studentId = para.get("studentId").toString();
			String enrollId = para.get("enrollId").toString();
			String url = String.format(NetRequest.baseUrl + "/qryEnrollBysid4MyBaby/%s/%s/babyChoose.do", studentId, enrollId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					// SIGNUP_NAME, SIGNUP_GRID and SIGNUP_REVERT all reply with an
					// EvaluationBabySingleResponse under the same key, so one receiver can parse
					// all three.
					EvaluationBabySingleResponse evaluationBabySingleResponse = new Gson().fromJson(response.toString(), EvaluationBabySingleResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationBabySingleResponse", evaluationBabySingleResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_BABY_SIGNUP_GRID.equals(cmdId)) {
			String enrollId = para.get("enrollId").toString();
			String url = String.format(NetRequest.baseUrl + "/qryBabyEnrollBySid/%s/babyChoose.do", enrollId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					EvaluationBabySingleResponse evaluationBabySingleResponse = new Gson().fromJson(response.toString(), EvaluationBabySingleResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationBabySingleResponse", evaluationBabySingleResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_ZAN_ADD.equals(cmdId)) {
			String studentId = para.get("studentId").toString();
			String enrollId = para.get("enrollId").toString();
			String url = String.format(NetRequest.baseUrl + "/addClickCount/%s/%s/babyChoose.do", studentId, enrollId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					// The server's JSON is turned straight into the reply map, so its own s, m and
					// d keys, if present, reach the caller unchanged instead of a parsed model.
					HashMap para = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_VIDEO_UPLOAD.equals(cmdId)) {
			String url = NetRequest.baseUrl + "/uploadVideo/babyChoose/file.do";
			Map<String, String> params = new HashMap<String, String>();
			String filePath = para.get("filePath").toString();
			// filePath must be present; an empty or blank value replies success with an empty d
			// and sends no request.
			if (StringUtil.isBlank(filePath)) {
				HashMap data = new HashMap();
				data.put("s", true);
				data.put("d", "");
				returnMsgActivity(cmdId, data, stamp);
			} else {
				Map<String, File> files = new HashMap<String, File>();
				File file = new File(filePath);
				// Files are keyed by file name, so the video and thumbnail need different names or
				// the later put replaces the earlier entry.
				files.put(file.getName(), file);
				// videos over 100 MB are rejected
				if (file.length() > 104857600L) {
					HashMap data = new HashMap();
					data.put("s", false);
					data.put("m", "视频不能超过100M");
					returnMsgActivity(cmdId, data, stamp);
				} else {
					File thumbnail = new File(FileUtils.getDir(FileUtils.ImageType.THUMBNAIL) + File.separator + para.get("thumbnailName").toString() + ".JPEG");
					files.put(thumbnail.getName(), thumbnail);
					// params stays empty, so only the two files are sent; this command uses the
					// big-file helper, while images use addPutUploadFileRequest.
					NetRequest.addPutUploadFileRequest4BigFile(getApplicationContext(), url, files, params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.e("response", response);
							// needReLogin receives the original request para and stamp; only when
							// it returns false does this class reply, passing the server JSON
							// through as the map.
							if (!needReLogin(response, cmdId, para, stamp)) {
								HashMap data = GsonUtil.getHashMap(response.toString());
								returnMsgActivity(cmdId, data, stamp);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("errorr", error.toString());
							HashMap data = new HashMap();
							data.put("s", false);
							data.put("m", "网络连接错误");
							returnMsgActivity(cmdId, data, stamp);
						}
					});
				}
			}
		} else if (EVALUATION_IMAGE_UPLOAD.equals(cmdId)) {
			// para must hold an ArrayList of local image paths under list; an empty list replies
			// success with an empty d and sends nothing.
			ArrayList<String> list = (ArrayList<String>) para.get("list");
			if (list.size() > 0) {
				// LinkedHashMap keeps the files in list order, and keying by file name relies on
				// the distinct names built below.
				Map<String, File> files = new LinkedHashMap<String, File>();
				for (int i = 0; i < list.size(); i++) {
					// Each image is compressed into the COMPRESS directory before upload, passing
					// 720, 1280 and 70 to compressFile. The name is the current milliseconds plus
					// the loop index, so images compressed in the same millisecond still differ,
					// e.g. 1500_0.JPEG and 1500_1.JPEG.
					File file = FileUtils.compressFile(list.get(i),
							FileUtils.getDir(FileUtils.ImageType.COMPRESS) + File.separator + System.currentTimeMillis() + "_" + i + ".JPEG", 720, 1280, 70);
					files.put(file.getName(), file);
				}
				String url = NetRequest.baseUrl + "/uploadPicture/babyChoose/file.do";
				Map<String, String> params = new HashMap<String, String>();
				params.put("filename", "" + System.currentTimeMillis());
				NetRequest.addPutUploadFileRequest(getApplicationContext(), url, files, params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!needReLogin(response, cmdId, para, stamp)) {
							HashMap data = new HashMap();
							try {
								JSONObject jobject = new JSONObject(response);
								// Boolean.valueOf yields true only for the text true in any letter
								// case, so any other s value takes the pass-through branch.
								if (Boolean.valueOf(jobject.getString("s"))) {
									JSONArray arr = jobject.getJSONArray("d");
									if (arr.length() > 0) {
										// Flattens the id array to a comma list: ["12","34"] loses
										// its quotes, brackets and spaces and becomes 12,34. Any
										// of those characters inside an id would be removed as
										// well.
										String str = arr.toString().replace("\"", "").replace("[", "").replace("]", "").replace(" ", "");
										data.put("s", true);
										data.put("d", str);
									} else {
										data.put("s", false);
										data.put("m", "上传失败");
									}
								} else {
									data = GsonUtil.getHashMap(response);
								}
							} catch (Exception e) {
								data.put("s", false);
								data.put("m", "上传失败");
								e.printStackTrace();
							}
							returnMsgActivity(cmdId, data, stamp);
							// The compressed copies are deleted after the reply on both success
							// and network error; on success the deletion sits inside the
							// needReLogin check, so it does not run when that returns true.
							FileUtils.deleteCompressFiles(getApplicationContext());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("errorr", error.toString());
						HashMap data = new HashMap();
						data.put("s", false);
						data.put("m", "网络连接错误");
						returnMsgActivity(cmdId, data, stamp);
						FileUtils.deleteCompressFiles(getApplicationContext());
					}
				});
			} else {
				HashMap data = new HashMap();
				data.put("s", true);
				data.put("d", "");
				returnMsgActivity(cmdId, data, stamp);
			}
		} else if (EVALUATION_INFO_COMMIT.equals(cmdId)) {
			String studentId = para.get("studentId").toString();
			// fileIds, videoId and logoId are inserted verbatim, so a comma-separated list such as
			// the d string built by EVALUATION_IMAGE_UPLOAD passes through unchanged; as in
			// EVALUATION_MAIN, only name is Base64-encoded.
			String fileIds = para.get("fileIds").toString();
			String videoId = para.get("videoId").toString();
			String classId = para.get("classId").toString();
			String enrollId = para.get("enrollId").toString();
			String logoId = para.get("logoId").toString();
			String name = Base64.encodeFromDefaultString(para.get("name").toString());
			String schoolCode = para.get("schoolCode").toString();
			// studentId fills the path and the other seven values fill the query in the listed
			// order; every key read above must be present.
			String url = String.format(NetRequest.baseUrl + "/updateBabyApply/%s/babyChoose.do?FILEIDS=%s&VIDEOID=%s&CLASSID=%s&ENROLLID=%s&LOGO=%s&NAME=%s&SCHOOLCODE=%s", studentId, fileIds, videoId, classId, enrollId, logoId, name, schoolCode);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void response(Object response) {
					HashMap para = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		} else if (EVALUATION_BABY_SIGNUP_REVERT.equals(cmdId)) {
			String studentId = para.get("studentId").toString();
			String enrollId = para.get("enrollId").toString();
			String url = String.format(NetRequest.baseUrl + "/cancelUpdate/%s/%s/babyChoose.do", studentId, enrollId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {

				@Override
				protected void response(Object response) {
					EvaluationBabySingleResponse evaluationBabySingleResponse = new Gson().fromJson(response.toString(), EvaluationBabySingleResponse.class);
					HashMap para = new HashMap();
					para.put("s", true);
					para.put("evaluationBabySingleResponse", evaluationBabySingleResponse);
					returnMsgActivity(cmdId, para, stamp);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					HashMap para = new HashMap();
					para.put("s", false);
					para.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		}
	}
}
