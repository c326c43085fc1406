/*
 * Fetches advertisement info for the getHyInfo command and stores the returned fileid through
 * AdvertiseManager. The service is its own Volley listener: executeCommand starts the GET,
 * onResponse parses the reply and saves, and onErrorResponse only logs. A failed request therefore
 * leaves the stored data untouched.
 */
package com.altelix.aikanbaobei.service;

import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.altelix.aikanbaobei.manager.AdvertiseManager;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.network.ResponseListener;

import java.util.HashMap;

/**
 * <p>广告信息服务</p>
 */
public class AdvertiseService extends BaseService implements ResponseListener {
    //广告信息
    public final  static  String CMDID_ADERTISE="getHyInfo";


    @Override
    protected void executeCommand(String cmdId, HashMap param, long stamp) {
        // Any other cmdId is ignored and no request is sent.
        if (CMDID_ADERTISE.equals(cmdId)) {
            final String url = NetRequest.getHyInfo;
            Log.e("url",url);
            NetRequest.getJsonObjectRequest(this, url, this);
        }
    }

    /**
     * 将广告信息进行持久化保存；
     */
    private void saveAdvertisement(String fileid){
      AdvertiseManager.save(this,fileid);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e("error",volleyError.toString());
    }

    @Override
    public void onResponse(Object o) {
        Log.e("response",o.toString());
        // Gson reads into a raw HashMap, so a numeric fileid arrives as a Double; for example, 15
        // would be saved as "15.0".
        final HashMap<String,Object> data=new Gson().fromJson(o.toString(),HashMap.class);
        //没有广告或出错时回复中没有fileid，保留原来的广告
        if (data.get("fileid") != null) {
            final String fileid=data.get("fileid").toString();
            saveAdvertisement(fileid);
        }
    }
}
