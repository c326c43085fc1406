/*
 * Keeps two string values, under keys "yuan" and "jia", in a private preferences file named
 * menuCache; each getter returns an empty string until its setter has run.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class MenuCacheManager {
	
	private static final String FILE_NAME = "menuCache";
	
	private static final String KEY_MENU_YUAN = "yuan";
	/**
	 * Passing null removes the key, after which getMenuYuan returns the empty default again.
	 */
	public static void saveMenuYuan(Context context,  String yuan){
		SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(KEY_MENU_YUAN, yuan);
		// commit writes synchronously and returns whether it succeeded; that result is discarded
		// here.
		editor.commit();
	}
	
	public static String getMenuYuan(Context context){
		SharedPreferences sharedPreferences =  context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_MENU_YUAN, "");
	}
	
	
	private static final String KEY_MENU_JIA = "jia";
	public static void saveMenuJia(Context context,  String jia){
		SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putString(KEY_MENU_JIA, jia);
		editor.commit();
	}
	
	public static String getMenuJia(Context context){
		SharedPreferences sharedPreferences =  context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return sharedPreferences.getString(KEY_MENU_JIA, "");
	}

}
