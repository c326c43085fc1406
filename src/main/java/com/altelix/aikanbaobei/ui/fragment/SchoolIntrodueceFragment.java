/*
 * Shows one school's introduction text and its images, and in editable mode lets the user change
 * the text, add and remove images, and submit the result. getInstance packs the school name, code
 * and edit flag into arguments, and onCreate reads them back. onCreateView builds the views and
 * sends the fetch command through doAsyncCommnad; onExcutedCommand fills the text field and
 * dataList from the reply. dataList holds the image ids and backs the list adapter. Picked images
 * are appended to it, long-clicks remove entries, and the menu action sends the text together with
 * the whole list.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.SchoolIntroduction;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.SchoolIntroduceService;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.util.CommonUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.NetImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 幼儿园简介
 *
 */
public class SchoolIntrodueceFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener{

    /**
     * Both command ids go to doAsyncCommnad, and onExcutedCommand compares them case-insensitively
     * to route each reply.
     */
    private static final String COMMANDID_GET_INTRODUCE = "getIntroduce";
    private static final String COMMANDID_EDIT_INTRODUCE = "addIntroduce";

	/**
	 * EXTRA_SCHOOL_CODE is also the parameter key for the school code in both service requests.
	 */
	private static final String EXTRA_SCHOOL_NAME = "schoolName";
	private static final String EXTRA_SCHOOL_CODE = "schoolCode";
	private static final String EXTRA_EDITALBE = "editable";
	private static final String EXTRA_EDIT_INTRODUCE = "addIntroduce";

	/**
	 * onActivityResult matches this code to recognise the picture picker's result.
	 */
	private static final int REQEUST_CODE_IMAGE = 1;


	/**
	 * Stays false when the fragment has no arguments, so the screen defaults to read-only.
	 */
	private boolean editable = false;
	private String schoolName, schoolCode;
	/**
	 * The adapter holds this same list instance, so every add or remove must be followed by
	 * notifyDataSetChanged.
	 */
	private List<String> dataList = new ArrayList<String>();
	private ListView listView;
	private CommonAdapter<String> adapter;
	private SchoolIntroduction introduction;
	EditText etSchoolIntroduce;


	public SchoolIntrodueceFragment() {
	}

	/**
	 * Use this instead of the constructor so the values live in the arguments Bundle, which
	 * onCreate reads.
	 */
	public static SchoolIntrodueceFragment getInstance(String schoolName, String schoolCode, boolean editable){
		SchoolIntrodueceFragment fragment = new SchoolIntrodueceFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_SCHOOL_NAME, schoolName);
		bundle.putString(EXTRA_SCHOOL_CODE, schoolCode);
		bundle.putBoolean(EXTRA_EDITALBE, editable);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			schoolName = getArguments().getString(EXTRA_SCHOOL_NAME);
			schoolCode = getArguments().getString(EXTRA_SCHOOL_CODE);
			editable = getArguments().getBoolean(EXTRA_EDITALBE);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_school_introduece, container, false);
		initToolbar("幼儿园简介");
		TextView tvSchoolName = (TextView) view.findViewById(R.id.text_school_name);
		tvSchoolName.setText(schoolName);
		etSchoolIntroduce = (EditText) view.findViewById(R.id.edit_school_introduce);
		etSchoolIntroduce.clearFocus();

		listView = (ListView) view.findViewById(R.id.listview);
		// Each row item is an image id that becomes an image URL.
		adapter = new CommonAdapter<String>(getActivity(), dataList, R.layout.item_list_image) {
			@Override
			public void convert(AdapterViewHolder holder, String item) {
				NetImage ri = holder.getView(R.id.image);
				int screenWidth = getActivity().getWindowManager().getDefaultDisplay()
						.getWidth();
				ViewGroup.LayoutParams lp = ri.getLayoutParams();
				// The image spans the screen width and keeps its height free; the maximum height
				// is five times that width, so 1080 px allows up to 5400 px.
				lp.width = screenWidth;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				ri.setLayoutParams(lp);
				ri.setMaxWidth(screenWidth);
				ri.setMaxHeight(screenWidth * 5);
				// The id is substituted into the smallImageUrl format template.
				ri.setImageUrl(String.format(NetRequest.smallImageUrl, item));
			}
		};
		listView.setAdapter(adapter);
		View btn = view.findViewById(R.id.btn_upload_image);
		btn.setOnClickListener(this);

		if(editable){
			setMenu();
			btn.setVisibility(View.VISIBLE);
			etSchoolIntroduce.setBackgroundColor(getResources().getColor(R.color.white));
			listView.setOnItemLongClickListener(this);
		}else {
			// In read-only mode the text keeps 16 dp of side padding, loses its hint and borders,
			// and is disabled.
			etSchoolIntroduce.setPadding(CommonUtils.dip2px(getActivity(), 16), 0, CommonUtils.dip2px(getActivity(), 16), 0);
			etSchoolIntroduce.setHint("");
			ViewUtil.$(view, R.id.edt_border_top).setVisibility(View.GONE);
			ViewUtil.$(view, R.id.edt_border_bottom).setVisibility(View.GONE);
			etSchoolIntroduce.setEnabled(false);
		}
		HashMap<String, Object> param = new HashMap<>();
		param.put(EXTRA_SCHOOL_CODE, schoolCode);
		// The fetch runs every time the view is created, and its reply is handled in
		// onExcutedCommand.
		doAsyncCommnad(SchoolIntroduceService.class, COMMANDID_GET_INTRODUCE, param);

		return view;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_upload_image:
				PictureActivity.start(getActivity(), REQEUST_CODE_IMAGE, "newAPI", schoolCode);
				break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		new AlertDialog.Builder(getActivity())
				.setTitle("删除图片")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dataList.remove(position);
					adapter.notifyDataSetChanged();
				}
			    }).create().show();
		return true;
	}

	@Override
	protected void onExcutedCommand(String commandId,HashMap rtnExtra) {
		Log.e("onExcutedCommand", rtnExtra.toString() + " ");
		if(commandId.equalsIgnoreCase(COMMANDID_GET_INTRODUCE)){
			// The reply's "s" value is cast to boolean and decides between data under "d" and a
			// message under "m".
			boolean s = (boolean) rtnExtra.get("s");
			if(s){
				introduction = (SchoolIntroduction) rtnExtra.get("d");
				// Blank text hides the field only when read-only; in editable mode it stays
				// visible so the user can type.
				if(StringUtil.isBlank(introduction.introduction)){
					if (!editable)
						etSchoolIntroduce.setVisibility(View.GONE);
				}else{
					etSchoolIntroduce.setText(introduction.introduction);
				}
				if(!TextUtils.isEmpty(introduction.fileids)) {
                    // The ids come as one comma-separated string, so "a,b" gives two entries, "a"
                    // and "b", in place of those already present.
                    dataList.clear();
                    dataList.addAll(Arrays.asList(introduction.fileids.split(",")));
                    adapter.notifyDataSetChanged();
                }
			}else {
				Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
			}

		}else if(commandId.equalsIgnoreCase(COMMANDID_EDIT_INTRODUCE)){
			// The edit reply only shows its message; nothing is reloaded.
			Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_school_introduce, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case R.id.menu_item_introduce_add:
				// The current text and the dataList object itself, not a joined string, are sent
				// as "introduce" and "fileids".
				String intruoduce = etSchoolIntroduce.getText().toString();
				HashMap<String, Object> param = new HashMap<String, Object>();
				param.put(EXTRA_SCHOOL_CODE, schoolCode);
				param.put("introduce", intruoduce);
				param.put("fileids", dataList);
				doAsyncCommnad(SchoolIntroduceService.class, COMMANDID_EDIT_INTRODUCE, param);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply is used; its "id" extra is appended to the list, and an empty or
		// missing id is ignored.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode){
				case REQEUST_CODE_IMAGE:
					String id = data.getStringExtra("id");
					if(!TextUtils.isEmpty(id)) {
						dataList.add(id);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
