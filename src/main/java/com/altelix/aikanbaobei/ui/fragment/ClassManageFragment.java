/*
 * Shows the classes of one school, whose code comes from the host activity's intent, and lets the
 * user open, edit, add or search their members. onCreateView wires the views and sends the
 * GET_CLASS_LIST command with that code. onExcutedCommand receives the reply, refills the shared
 * list the adapter draws from, and reveals the add and other-members sections. Edits made in
 * ClassAddActivity and ClassModifyActivity come back through onActivityResult and change that same
 * list in place, without fetching it again.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Classes;
import com.altelix.aikanbaobei.models.response.ClassListResponse;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.ui.activity.ClassAddActivity;
import com.altelix.aikanbaobei.ui.activity.ClassMemberManageActivity;
import com.altelix.aikanbaobei.ui.activity.ClassModifyActivity;
import com.altelix.aikanbaobei.ui.activity.NoticeManageActivity;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassManageFragment extends BaseFragment {

	/**
	 * The two request codes tell onActivityResult which screen answered, and so whether the
	 * returned extras describe a new class or an edited one.
	 */
	private static final int REQUEST_CODE_CLASS_ADD = 1;
	private static final int REQUEST_CODE_MODIFY = 2;
	ImageView ivSearch;
	EditText edtTxtSearch;
	ListView listView;
	LinearLayout ll;
	ProgressBar proBar;
	TextView tv_add_class;
	TextView tvOther;
	LinearLayout llClassOther;

	String searchTerm;
	String schoolCode;
	/**
	 * The list is only cleared, refilled and mutated, never reassigned, because the adapter keeps
	 * this exact reference. It is also passed as the classList extra to every member screen.
	 */
	List<Classes> list = new ArrayList<>();
	CommonAdapter<Classes> adapter;
	/**
	 * The modify screen must return one of these two values under the FLAG extra. Any other value
	 * leaves the list unchanged.
	 */
	public final static String FLAG_RESULT_UPDATE = "UPDATE";
	public final static String FLAG_RESULT_DELETE = "DELETE";

	@Override
	protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
		// The reply map carries a Boolean under s, a ClassListResponse under classList, and a
		// message under m when s is false.
		if ("GET_CLASS_LIST".equals(commandId)) {
			if ((boolean) rtnExtra.get("s")) {
				ClassListResponse classListResponse = (ClassListResponse) rtnExtra.get("classList");
				// The outer s flags whether the command itself succeeded, while getS() on the
				// response is checked separately. Only when both are true is the list replaced.
				if (classListResponse.getS()) {
					list.clear();
					list.addAll(classListResponse.getClassList());
					if (list != null && list.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				// The toast text comes from the reply's m entry.
				showToast((rtnExtra.get("m").toString()));
			}
			// These visibility changes run after both success and failure, so the progress bar is
			// hidden and the add and other sections appear either way.
			if(llClassOther.getVisibility()!=View.VISIBLE){
				llClassOther.setVisibility(View.VISIBLE);
			}
			if (ll.getVisibility() != View.VISIBLE) {
				ll.setVisibility(View.VISIBLE);
			}
			if(proBar.getVisibility()== View.VISIBLE){
				proBar.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.fragment_classmanage, container, false);
		initToolbar("人员管理");
		setMenu();
		ivSearch = ViewUtil.$(view, R.id.btn_search);
		edtTxtSearch = ViewUtil.$(view, R.id.edt_search_name);
		listView = ViewUtil.$(view, R.id.list);
		ll = ViewUtil.$(view, R.id.class_add);
		proBar = ViewUtil.$(view, R.id.proBar);
		tvOther = ViewUtil.$(view, R.id.tv_class_other);
		llClassOther = ViewUtil.$(view, R.id.ll_class_other);
		// The school code is read from the activity's intent, not from fragment arguments. It is
		// sent as sid, or as sCode for the list command and the notice screen.
		schoolCode = getActivity().getIntent().getStringExtra("schoolCode");
		ivSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding whitespace is trimmed before the blank check, so an input of only
				// spaces shows the prompt instead of opening a search.
				searchTerm = edtTxtSearch.getText().toString().trim();
				if (StringUtil.isBlank(searchTerm)) {
					showToast("请输入姓名或者手机号");
				} else {
					Intent intent = new Intent(getActivity(), ClassMemberManageActivity.class);
					intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
					intent.putExtra("sid", schoolCode);
					// An empty cid plus search=true marks this as a member search across the
					// school rather than a view of one class.
					intent.putExtra("cid", "");
					intent.putExtra("searchTerm", searchTerm);
					intent.putExtra("classList", (Serializable) list);
					intent.putExtra("search", true);
					startActivity(intent);
				}
			}
		});
		tvOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ClassMemberManageActivity.class);
				intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
				intent.putExtra("sid", schoolCode);
				// For the "other" entry the school code itself is passed as cid, so no single
				// class is selected.
				intent.putExtra("cid", schoolCode);
				intent.putExtra("classList", (Serializable) list);
				startActivity(intent);
			}
		});
		HashMap<String,Object> map = new HashMap<>();
		map.put("sCode",schoolCode);
		// The command is sent before the adapter below is created. The reply fills the list and
		// then calls the adapter.
		doAsyncCommnad(ClassManageService.class, "GET_CLASS_LIST",map);
		adapter = new CommonAdapter<Classes>(getActivity(), list, R.layout.item_list_classmanage) {
			@Override
			public void convert(AdapterViewHolder holder, Classes item) {
				TextView tvLeft = holder.getView(R.id.item_left);
				tvLeft.setText(item.cname);
				// The class id is copied into a final local so both click listeners for this row
				// capture it.
				final String cid = item.cid;
				tvLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ClassMemberManageActivity.class);
						intent.putExtra("menuRole", getActivity().getIntent().getStringExtra("menuRole"));
						intent.putExtra("sid", schoolCode);
						intent.putExtra("cid", cid);
						intent.putExtra("classList", (Serializable) list);
						startActivity(intent);
					}
				});
				TextView tvRight = holder.getView(R.id.item_right);
				tvRight.setText(getString(R.string.text_edit_plus));
				tvRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ClassModifyActivity.class);
						intent.putExtra("sid", schoolCode);
						intent.putExtra("cid", cid);
						// Returning with REQUEST_CODE_MODIFY lets onActivityResult rename or
						// remove the row whose cid matches.
						startActivityForResult(intent, REQUEST_CODE_MODIFY);
					}
				});
			}
		};
		listView.setAdapter(adapter);
		tv_add_class = ViewUtil.$(view, R.id.tv_class_add);
		tv_add_class.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ClassAddActivity.class);
				intent.putExtra("sid", schoolCode);
				startActivityForResult(intent, REQUEST_CODE_CLASS_ADD);
			}
		});
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) { // 确定受理
			switch (requestCode) {
//			添加班级的返回
			case REQUEST_CODE_CLASS_ADD:
				// The new class is appended from the returned cid and cname extras, so it appears
				// at the end of the list rather than in server order.
				Classes classes = new Classes();
				classes.cid = data.getStringExtra("cid");
				classes.cname = data.getStringExtra("cname");
				list.add(classes);
				adapter.notifyDataSetChanged();
				break;
//			班级管理修改的返回.(编辑/删除).
			case REQUEST_CODE_MODIFY:
//				如果是编辑
				if (FLAG_RESULT_UPDATE.equals(data.getStringExtra("FLAG"))) {
					for (int i = 0; i < list.size(); i++) {
						Classes c = list.get(i);
						// Only the first class whose cid matches is renamed. Any later duplicate
						// keeps its old name.
						if (c.cid.equals(data.getStringExtra("cid"))) {
							c.cname = data.getStringExtra("cname");
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} else if (FLAG_RESULT_DELETE.equals(data.getStringExtra("FLAG"))) {
					for (int i = 0; i < list.size(); i++) {
						Classes c = list.get(i);
						if (c.cid.equals(data.getStringExtra("cid"))) {
							// The loop stops right after removal, so the index shift that the
							// removal causes is never walked over.
							list.remove(c);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
		// The super call runs for every request and result code, including cancelled results and
		// unknown codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.notice, menu);
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(R.id.main_toolbar_notice == item.getItemId()){
			Intent intent = new Intent(getActivity(), NoticeManageActivity.class);
			// The notice screen receives the school code under sCode, whereas the class screens
			// receive it as sid.
			intent.putExtra("sCode", schoolCode);
			startActivity(intent);
		}
		return  super.onOptionsItemSelected(item);
	}


}
