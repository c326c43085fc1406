/*
 * Sends one command, CLASS_ADD, as a request to the add/class endpoint carrying a school code, a
 * class name and a set of video ids, and hands the server's JSON back to the caller as a HashMap
 * under the same cmdId and stamp. A network failure replies with s false and the localized
 * network-failure message.
 */
package com.altelix.aikanbaobei.service;

import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.util.GsonUtil;

import java.util.HashMap;
import java.util.Set;

public class ClassAddService extends ReLoginService {

	public static final String CLASS_ADD = "CLASS_ADD";

	public ClassAddService() {
		super("ClassAddService");
	}

	@Override
	protected void executeCommand(final String cmdId, HashMap para, final long stamp) {
		super.executeCommand(cmdId, para, stamp);
		if (CLASS_ADD.equals(cmdId)) {
			Set<String> idsSet = (Set<String>) para.get("videoIds");
			// scode goes into the path as is, sName is percent-encoded with Uri.encode, and
			// videoIds must be a Set whose toString is flattened, so [3, 7] becomes 3,7. The id
			// order follows the Set's own iteration order.
			String url = NetRequest.baseUrl + "/add/class/" + para.get("scode").toString() + "/info.do?className=" + Uri.encode(para.get("sName").toString()) + "&videoIds=" + idsSet.toString().replace("[", "").replace("]", "").replace(" ", "");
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
					HashMap para = GsonUtil.getHashMap(response.toString());
					returnMsgActivity(cmdId, para, stamp);
				}
			});
		}
	}
}
