/*
 * Sets up the ActiveAndroid database under the given name and releases it again; initDB does
 * nothing when the name is blank.
 */
package com.altelix.aikanbaobei.dao;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.altelix.aikanbaobei.util.StringUtil;

public class DBDao {
	public static void initDB(Context context, String dbname) {
		if (!StringUtil.isBlank(dbname)) {
			Configuration conf = new Configuration.Builder(context)
					.setDatabaseName(dbname).create();
			ActiveAndroid.initialize(conf);
		}
	}
	
	public static void clearDB(){
		try {
			// Any Exception from dispose is caught and dropped, so clearDB does not pass such
			// failures to its caller.
			ActiveAndroid.dispose();
		} catch (Exception e) {
		}
	}
}
