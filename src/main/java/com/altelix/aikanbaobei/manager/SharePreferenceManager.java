/*
 * Opens a private SharedPreferences file named by the subclass; getFilename runs inside this
 * constructor, before subclass fields are set, so it must not read them.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharePreferenceManager {
	SharedPreferences  sharedPreferences;
	protected  abstract String getFilename() ;
	public SharePreferenceManager(Context context) {
		sharedPreferences = context.getSharedPreferences(
				getFilename(), Context.MODE_PRIVATE);
	}

}
