/*
 * Collects a new child's name, sex, birthday, interest and optional photo, then validates them and
 * submits them asynchronously through BabyAddService under the command id BABY_ADD. Sex comes from
 * a dialog and the birthday from a date picker. The photo comes from PictureActivity through
 * onActivityResult, which stores the returned file id. The commit menu item validates the input,
 * encodes name and interest, and sends the command. onExcutedCommand receives the outcome and, on
 * success, returns the new record to the calling activity and finishes it; the clickAble flag
 * blocks a second submission while one is pending.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.BabyAddService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BabyAddFragment extends BaseFragment {
	/**
	 * Request code for the photo picker; onActivityResult matches it to read the chosen file.
	 */
	private static final int REQUEST_CODE_IMG = 21;
	private EditText nameEdtTxt;
	private TextView tvSex;
	/**
	 * The default "1" equals the value produced by picking the first dialog option, since sex is
	 * set to which + 1.
	 */
	private String sex = "1";
	private TextView birTv;
	private EditText interestEdtTxt;
	private String name;
	private String bir;
	private String interest;
	private CircleImage imageView;
	private LinearLayout delMemberbtn;
	/**
	 * Stays empty until a photo is returned; it is sent to the service and echoed back as LOGOID.
	 */
	String fileId = "";
	private String familyId;
	/**
	 * Cleared when a request is sent and set again only on a failed reply, so repeated taps send a
	 * single request.
	 */
	boolean clickAble = true;
	List<HashMap> rebackList = new ArrayList<HashMap>();

	@Override
	protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
		if ("BABY_ADD".equals(commandId)) {
			// The reply must carry a Boolean under s; a missing one would throw on unboxing.
			if ((Boolean) rtnExtra.get("s")) {
				// The intent only carries result data through setResult; MainActivity is not
				// started here.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				HashMap rebackMap = new HashMap();
				rebackMap.put("USERID", rtnExtra.get("USERID").toString());
				rebackMap.put("LOGOID", fileId);
				rebackMap.put("TRUENAME", name);
				rebackMap.put("FLAG", rtnExtra.get("FLAG").toString());
				rebackList.add(rebackMap);
				// ArrayList is Serializable, so the cast selects that putExtra overload.
				intent.putExtra("rtn", (Serializable) rebackList);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			} else {
				clickAble = true;
				showToast(rtnExtra.get("m").toString());
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_baby, container,
				false);
		delMemberbtn = ViewUtil.$(view, R.id.lin);
		delMemberbtn.setVisibility(View.GONE);
		initToolbar(getString(R.string.text_toolbar_member_add));
		setMenu();
		nameEdtTxt = ViewUtil.$(view, R.id.baby_add_name);
		tvSex = ViewUtil.$(view, R.id.tv_sex);
		birTv = ViewUtil.$(view, R.id.baby_add_birthday);
		interestEdtTxt = ViewUtil.$(view, R.id.baby_add_interest);
		imageView = ViewUtil.$(view, R.id.upload_photo_baby);
		familyId = getActivity().getIntent().getStringExtra("familyId");


		/**
		 * 点击选择性别
		 */
		tvSex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] rs = new String[] { "男", "女" };
				new AlertDialog.Builder(getActivity()).setTitle("选择性别")
						.setItems(rs, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								tvSex.setText(rs[which]);
								// which is 0 or 1, so the first option gives "1" and the second
								// gives "2".
								sex = String.valueOf(which + 1);

							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
		/**
		 * 选择生日
		 */
		birTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				DatePickerDialog dpDialog = new DatePickerDialog(
						getActivity(),
						DatePickerDialog.THEME_HOLO_LIGHT,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear counts from 0, so it gets +1, and a month or day
								// below 10 gets a leading zero; for example, monthOfYear 2 and day
								// 5 give -03-05.
								birTv.setText(new StringBuilder()
										.append(year)
										.append("-")
										.append((monthOfYear + 1) < 10 ? "0"
												+ (monthOfYear + 1) : (monthOfYear + 1))
										.append("-")
										.append((dayOfMonth < 10) ? "0"
												+ dayOfMonth : dayOfMonth));
								bir = birTv.getText().toString();

							}
						}, calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
				DatePicker dp = dpDialog.getDatePicker();
				// Dates later than the current time cannot be chosen.
				dp.setMaxDate(System.currentTimeMillis());
				dpDialog.show();
			}
		});

		/**
		 * 点击图片上传照片
		 */
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PictureActivity.start(getActivity(), REQUEST_CODE_IMG, "tx");
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.commit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each check runs only while valid is still true, so only the first failure's message is
		// shown.
		if (R.id.main_toolbar_commit == item.getItemId()) {
			boolean valid = true;
			name = nameEdtTxt.getText().toString().trim();
			bir = birTv.getText().toString();
			interest = interestEdtTxt.getText().toString().trim();

			String toastStr = "";
			if (valid) {
				// 是否为空
				if (StringUtil.isBlank(name)) {
					// 不能为空
					toastStr = getString(R.string.error_field_required_truename);
					valid = false;
				} else if (!ValidatorUtil.isTrueName(name)) {
					// 真实性
					toastStr = getString(R.string.error_valid_truename);
					valid = false;
				}
			}

			// 验证出生日期
			if (valid && getString(R.string.text_select_date).equals(bir)) {
				toastStr = getString(R.string.error_valid_birthday);
				valid = false;
			}
			// Interest is optional; when given, more than 10 characters is rejected, so an
			// 11-character entry fails.
			if (valid && !StringUtil.isBlank(interest)) {
				if (interest.length() > 10) {
					toastStr = getString(R.string.error_length_interest);
					valid = false;
				}
			}

			if (valid) {
				if (clickAble) {
					clickAble = false;
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Name and interest are Base64-encoded, even an empty interest; the other
					// fields are sent as plain strings.
					map.put("name", Base64.encodeFromDefaultString(name));
					map.put("sex", String.valueOf(sex));
					map.put("birthday", bir);
					map.put("interest",
							Base64.encodeFromDefaultString(interest));
					map.put("familyId", familyId);
					map.put("fileId", fileId);
					// The reply arrives in onExcutedCommand under the same BABY_ADD id.
					doAsyncCommnad(BabyAddService.class, "BABY_ADD", map);
				}

			} else {
				showToast(toastStr);
			}
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves fileId and the preview unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_CODE_IMG:
				fileId = data.getStringExtra("id");
				// fileId is kept for submission, while the returned path only updates the
				// on-screen preview.
				imageView.setImageURI(Uri.parse(data.getStringExtra("filePath")));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
