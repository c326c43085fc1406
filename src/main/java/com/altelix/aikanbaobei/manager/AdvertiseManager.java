/*
 * Stores one string under the key "fileid" in the app's default shared preferences and reads it
 * back; a read before any save returns an empty string.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdvertiseManager {
	
	public  static void  save(Context context,  String fileid){
		SharedPreferences  sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor  editor = sharedPreferences.edit();
		editor.putString("fileid", fileid);
		// commit writes synchronously, so the value is on disk when save returns.
		editor.commit();
	}
	
	public static String  getFileid(Context context){
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString("fileid","");
	}

}
