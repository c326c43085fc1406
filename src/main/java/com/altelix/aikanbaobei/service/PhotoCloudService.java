/*
 * Handles a family photo album: uploading a batch of local images, listing and paging photos,
 * setting or clearing the cover, and deleting a photo. Every command builds a URL from
 * NetRequest.baseUrl and values in params, sends it, and reports a result map to returnMsgActivity
 * with the caller's cmdId and stamp. The upload branch compresses each image into a temporary
 * directory, keys it by shot date and sends all the files in one request. It removes the
 * compressed copies after the reply or the error. The other branches are GET requests whose
 * replies are parsed into response types or plain maps.
 */
package com.altelix.aikanbaobei.service;

import android.media.ExifInterface;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.PhotoCloudListResponse;
import com.altelix.aikanbaobei.models.response.PhotoCloudMoreResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.FileUtils;
import com.altelix.aikanbaobei.util.GsonUtil;
import com.altelix.aikanbaobei.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoCloudService extends ReLoginService {
	public static final String UPLOAD_FILE_MUTIPART_PHOTO_CLOUD ="UPLOAD_FILE_MUTIPART_PHOTO_CLOUD";
	public static final String PHOTO_CLOUD_REMOTE_LIST = "PHOTO_CLOUD_REMOTE_LIST";
	public static final String PHOTO_CLOUD_REMOTE_MORE = "PHOTO_CLOUD_REMOTE_MORE";
	public static final String PHOTO_CLOUD_COVER_SET = "PHOTO_CLOUD_COVER_SET";
	public static final String PHOTO_CLOUD_COVER_REMOVE = "PHOTO_CLOUD_COVER_REMOVE";
	public static final String PHOTO_CLOUD_DELETE = "PHOTO_CLOUD_DELETE";
	public PhotoCloudService() {
		super("PhotoCloudService");
	}

	@Override
	protected void executeCommand(final String cmdId,HashMap params, final long stamp) {
		super.executeCommand(cmdId, params, stamp);
		if(UPLOAD_FILE_MUTIPART_PHOTO_CLOUD.equals(cmdId)){
			// params must hold the image paths as an ArrayList<String> under "list". An empty list
			// skips the loop, and a request with no files is still sent.
			ArrayList<String> list = (ArrayList<String>)params.get("list");
			//压缩图片,以拍摄日期加序号作为键
			Map<String, File> fileList = new HashMap<String, File>();
			for (int i = 0; i < list.size(); i++) {

				File f = new File(list.get(i));
				// The shot date comes from the EXIF date-time tag and falls back to the file's
				// last-modified time when the tag is blank. If reading EXIF or parsing the date
				// throws, shotDate stays null.
				Date shotDate = null;
				try {
					ExifInterface exif = new ExifInterface(list.get(i));
					String sDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
					if(StringUtil.isBlank(sDate)){
						shotDate = new Date(f.lastModified());
					}else{
						shotDate = StringUtil.formatCustomDate(sDate);
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				File file = FileUtils.compressFile(list.get(i),FileUtils.getDir(FileUtils.ImageType.COMPRESS) + File.separator + System.currentTimeMillis() + ".JPEG" ,720,1280,70);
				// The loop index is added to the date string so that photos sharing a date still
				// get distinct map keys. Without it, a later photo with the same date would
				// replace the earlier entry.
				fileList.put(StringUtil.toSimpleStringDate(shotDate) + i, file);
			}
			// familyId is required in params and becomes part of the upload path.
			String url = NetRequest.baseUrl+"/upload/yxc/" + params.get("familyId").toString() + "/page.do";
			Map<String, String> otherParms = new HashMap<String, String>();
			otherParms.put("filename", System.currentTimeMillis() + "");
			NetRequest.addPutUploadFileRequest(getApplicationContext(),url, fileList, otherParms, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The reply is handled here only when needReLogin returns false.
					if(!needReLogin(response, cmdId, params, stamp)){
						HashMap hash = new HashMap();
						try {
							JSONObject jo = new JSONObject(response);
							// "s" is read as a string and then parsed, so both a JSON boolean true
							// and the text "true" count as success.
							boolean s= Boolean.valueOf(jo.getString("s"));
							if(s){
								JSONArray array = jo.getJSONArray("d");
								if(array.length()>0){
									// The returned id array is flattened into a comma list.
									// ["a","b"] prints with quotes and brackets, and removing
									// quotes, brackets and spaces gives a,b. An empty array is
									// reported as an upload failure even though "s" was true.
									String d = array.toString().replace("\"","").replace("[","").replace("]","").replace(" ","");
									hash.put("s", true);
									hash.put("d",d);
									hash.put("m","上传成功");
								}else{
									hash.put("s", false);
									hash.put("m","上传失败");
								}
							}else{
								// A server-side failure is passed on as the server's own map,
								// which replaces the empty one.
								hash = GsonUtil.getHashMap(response);
							}
						} catch (Exception e) {
							// Malformed JSON, a missing "s" or a "d" that is not an array all end
							// here as a generic upload failure.
							hash.put("s", false);
							hash.put("m","上传失败");
							e.printStackTrace();
						}
						returnMsgActivity(cmdId, hash, stamp);
						// The temporary compressed copies are removed only after the result has
						// been sent.
						FileUtils.deleteCompressFiles(getApplicationContext());
					}
				}
			},
					new Response.ErrorListener() {
						public void onErrorResponse(com.android.volley.VolleyError error) {
							Log.e("errorr", error.toString());
							HashMap<String,Object> hash = new HashMap<String,Object>();
							hash.put("s", false);
							hash.put("m", "网络连接错误");
							returnMsgActivity(cmdId, hash, stamp);
							FileUtils.deleteCompressFiles(getApplicationContext());
						};
					}
			);
		}
		else if(PHOTO_CLOUD_REMOTE_LIST.equals(cmdId)) {
			// familyId and pageNo become path segments and cbdate a query value; all three must be
			// present or toString throws.
			String url = String.format(NetRequest.baseUrl + "/qryFamilyPhotoZ/%s/%s/family.do?cbdate=%s", params.get("familyId").toString(), params.get("pageNo").toString(), params.get("cbdate").toString());
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", false);
					hash.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, hash, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("mm", response.toString());
					// No status check is made. Any reply that arrives is parsed into
					// PhotoCloudListResponse and reported with "s" true.
					PhotoCloudListResponse photoCloudListResponse = new Gson().fromJson(response.toString(), PhotoCloudListResponse.class);
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", true);
					hash.put("photoCloudListResponse",photoCloudListResponse);
					returnMsgActivity(cmdId, hash, stamp);
				}
			});
		}else if(PHOTO_CLOUD_REMOTE_MORE.equals(cmdId)){
			final String shottme = params.get("shottme").toString();
			String cbdate = params.get("cbdate").toString();
			String pageNo = params.get("pageNo").toString();
			String familyId = params.get("familyId").toString();
			// shottme is reformatted by convertDate before it goes into the query. The caller's
			// original value is echoed back in the result so the receiver can match the reply to
			// its request.
			String url = String.format(NetRequest.baseUrl + "/qryFamilyPhoto/%s/%s/family.do?cbdate=%s&shottme=%s", familyId, pageNo, cbdate, convertDate(shottme));
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", false);
					hash.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, hash, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("mm", response.toString());
					// As with the list command, every reply that arrives is reported with "s"
					// true, without checking a status flag.
					PhotoCloudMoreResponse photoCloudMoreResponse = new Gson().fromJson(response.toString(), PhotoCloudMoreResponse.class);
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", true);
					hash.put("shottme",shottme);
					hash.put("photoCloudMoreResponse", photoCloudMoreResponse);
					returnMsgActivity(cmdId, hash, stamp);
				}
			});
		}else if(PHOTO_CLOUD_COVER_SET.equals(cmdId)){
			String fileId = params.get("fileId").toString();
			String familyId = params.get("familyId").toString();
			// The path takes familyId first and fileId second.
			String url = String.format(NetRequest.baseUrl + "/setPhotoCover/%s/%s/family.do", familyId, fileId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", false);
					hash.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, hash, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("mm", response.toString());
					HashMap hash = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, hash, stamp);
				}
			});
		}else if(PHOTO_CLOUD_COVER_REMOVE.equals(cmdId)){
			String familyId = params.get("familyId").toString();
			String url = String.format(NetRequest.baseUrl + "/cancelPhotoCover/%s/family.do", familyId);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", false);
					hash.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, hash, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("mm", response.toString());
					HashMap hash = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, hash, stamp);
				}
			});
		}else if(PHOTO_CLOUD_DELETE.equals(cmdId)){
			String fileId = params.get("fileId").toString();
			// Any coverFlag other than the string "0" is sent as "true". The flag must be present,
			// or toString throws.
			String coverFlag = "0".equals(params.get("coverFlag").toString()) ? "false":"true";
			// Unlike the cover commands, deletion needs no familyId; the path carries only the
			// file id and the flag.
			String url = String.format(NetRequest.baseUrl + "/deleteFamilyPhoto/%s/%s/family.do", fileId,coverFlag);
			NetRequest.getJsonObjectRequest(this, url, new NetWorkListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("s", false);
					hash.put("m", getResources().getString(R.string.error_fail_network));
					returnMsgActivity(cmdId, hash, stamp);
				}

				@Override
				public void response(Object response) {
					Log.e("mm", response.toString());
					HashMap hash = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, hash, stamp);
				}
			});
		}
	}
	/**
	 * Inserts hyphens after the fourth and sixth characters, so "abcdefgh" becomes "abcd-ef-gh".
	 * Input shorter than six characters throws StringIndexOutOfBoundsException, and nothing checks
	 * that the characters are digits.
	 */
	private String convertDate(String date){
		StringBuffer sb = new StringBuffer();
		sb.append(date.substring(0,4)).append("-").append(date.substring(4,6)).append("-").append(date.substring(6));
		return sb.toString();
	}
}
