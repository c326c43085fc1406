/*
 * Routes teaching management by the menuRole intent extra. CJZ or YZ shows TeachingManageFragment
 * here and keeps a reference to it. JS and JZ both forward to CourseScheduleActivity with the
 * role, the school code as sid, and the class id and name, then finish this activity; JZ also
 * passes the child id. Activity results are handed to the kept fragment before the default
 * handling.
 */
package com.altelix.aikanbaobei.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.ui.fragment.TeachingManageFragment;

public class TeachingManageActivity extends
		SimpleFragmentActivity {
	
	private Fragment fragment=null;

	@Override
	protected Fragment createFragment() {

		return new TeachingManageFragment();
	}
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	String menuRole=getIntent().getStringExtra("menuRole");
	if("CJZ".equals(menuRole)||"YZ".equals(menuRole)){
		 fragment=createFragment();
		addFragment(R.id.container, fragment);
	}else if("JS".equals(menuRole)){
		Intent i = new Intent(TeachingManageActivity.this, CourseScheduleActivity.class);
		// 老师
		i.putExtra("menuRole", menuRole);
		i.putExtra("sid", getIntent().getStringExtra("schoolCode"));
		i.putExtra("classId", getIntent().getStringExtra("classId"));
		i.putExtra("className", getIntent().getStringExtra("className"));
		startActivity(i);
		finish();
	}
		else if("JZ".equals(menuRole)){
			Intent i = new Intent(this, CourseScheduleActivity.class);
			i.putExtra("menuRole", menuRole);
			i.putExtra("sid", getIntent().getStringExtra("schoolCode"));
			i.putExtra("classId", getIntent().getStringExtra("classId"));
			i.putExtra("className", getIntent().getStringExtra("className"));
			i.putExtra("childId", getIntent().getStringExtra("childId"));
			startActivity(i);
			finish();
	}
	
}
/**
 * fragment is assigned only in the CJZ or YZ branch; in the JS and JZ branches this activity
 * finishes instead.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	fragment.onActivityResult(requestCode, resultCode, data);
	super.onActivityResult(requestCode, resultCode, data);
}

}
