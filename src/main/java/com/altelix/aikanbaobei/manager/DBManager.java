/*
 * Wraps a DBOpenHelper built from the given context; save only asks that helper for a writable
 * database and writes nothing itself.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;

public class DBManager {
	
	DBOpenHelper dbhelper;

	private Context context;
	
	public DBManager(Context context){
		
		this.context = context;
		
		dbhelper = new DBOpenHelper(context);
		
	}
	
	
	public void save(){
		
		dbhelper.getWritableDatabase();
		
	}
	
	public void delete(){
		
	}
	
	public void update(){
		
	}
	
	public void query(){
		
	}
	
	
}
