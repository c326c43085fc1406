/*
 * Builds Gson instances that parse JSON into raw maps and lists of maps, and that handle dates in
 * the slash patterns StringUtil also produces.
 */
package com.altelix.aikanbaobei.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class GsonUtil {
    public static HashMap getHashMap(String rtnString) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        // Parse failures are printed and null is returned, so callers must check for null. With a
        // raw map, Gson turns JSON numbers into Double.
        HashMap hm = null;
        try {
            hm = gson.fromJson(rtnString, new TypeToken<HashMap>()
            {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hm;
    }

    public static ArrayList<HashMap> getListOfMap(String rtnString) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        ArrayList<HashMap> hm = null;
        try {
            hm = gson.fromJson(rtnString, new TypeToken<ArrayList<HashMap>>()
            {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hm;
    }

    public static Gson getDateFormat() {
        // This pattern matches StringUtil.toActiveTime output, so dates written by one can be read
        // by the other.
        return new GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm").create();

    }

    public static Gson getDateFormat4yMd() {
        return new GsonBuilder().setDateFormat("yyyy/MM/dd").create();
    }
}
