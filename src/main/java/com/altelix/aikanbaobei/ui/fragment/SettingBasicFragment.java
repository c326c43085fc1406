/*
 * Edits the user's basic profile: photo, name, sex and birthday. onCreateView wires the sex and
 * date pickers and the photo picker, then requests the current values with GET_USER_BASIC_INFO;
 * the reply fills both the views and the fileId, name, sex and bir fields. A picture chosen in
 * PictureActivity comes back through onActivityResult and replaces fileId. The commit menu item
 * checks the name, then sends the Base64-encoded name, sex, birthday and fileId with
 * MODIFY_USER_BASIC_INFO, and a successful reply closes the activity.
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
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.UserSettingInfo;
import com.altelix.aikanbaobei.models.response.UserSettingInfoResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.Calendar;
import java.util.HashMap;

public class SettingBasicFragment extends BaseFragment {

    CircleImage ciPhoto;

    EditText edtTxtName;
    TextView tvSex;
    TextView tvBirthday;

    /**
     * Id of the profile image. It starts empty, is set from the server reply or the picture
     * picker, and is sent as is on commit.
     */
    String fileId = "";

    /**
     * Matches the picker's result in onActivityResult.
     */
    private static final int REQUEST_CODE_IMG = 21;

    String name;
    /**
     * Besides holding the value for commit, bir seeds the date picker's starting date.
     */
    String bir;
    String sex;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_USER_BASIC_INFO".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                // The views are filled only when both the reply flag "s" and the response's own
                // getS() are true and an info object is present.
                UserSettingInfoResponse infoResponse = (UserSettingInfoResponse) rtnExtra.get("infoResponse");
                if (infoResponse.getS()) {
                    UserSettingInfo info = infoResponse.getInfo();
                    if (info != null) {

                        fileId = info.getLogoId();

                        // A blank logo id shows the upload placeholder; otherwise the small-image
                        // URL pattern is filled in with the id.
                        if (StringUtil.isBlank(fileId)) {
                            ciPhoto.setImageResource(R.drawable.upload_add);
                        } else {
                            ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));
                        }

                        name = info.getName();
                        if (!StringUtil.isBlank(name)) {
                            edtTxtName.setText(name);
                            // Puts the cursor at the end of the loaded name.
                            edtTxtName.setSelection(name.length());
                        }

                        sex = info.getSex();
                        // A blank sex or "1" counts as male and any other value as female; the tag
                        // holds "1" or "2" for the commit step.
                        if (StringUtil.isBlank(sex) || "1".equals(sex)) {
                            tvSex.setTag("1");
                            tvSex.setText(getResources().getString(R.string.text_male));
                        } else {
                            tvSex.setTag("2");
                            tvSex.setText(getResources().getString(R.string.text_female));
                        }

                        bir = info.getBirthday();
                        if (!StringUtil.isBlank(bir)) {
                            tvBirthday.setText(bir);
                        } else {
                            // With no birthday, the label shows the select-date prompt. On commit
                            // that prompt text is recognised and sent as an empty birthday.
                            tvBirthday.setText(getString(R.string.text_select_date));
                        }
                    }
                }
            }
        } else if ("MODIFY_USER_BASIC_INFO".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                getActivity().finish();
            }
            // The server message is shown on both success and failure.
            showToast(rtnExtra.get("m").toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_basic, container, false);

        initToolbar("基本设置");

        setMenu();

        ciPhoto = ViewUtil.$(view, R.id.ci_photo);
        edtTxtName = ViewUtil.$(view, R.id.et_name);
        tvSex = ViewUtil.$(view, R.id.tv_sex);
        // The tag stays empty until the info reply or a dialog choice sets it. Commit sends
        // String.valueOf of the tag, so it sends "" if neither has happened.
        tvSex.setTag("");
        tvSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] rs = {"男", "女"};
                AlertDialog alertDialog = new AlertDialog.Builder(SettingBasicFragment.this.getActivity())
                        .setTitle("选择性别")
                        .setItems(rs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                tvSex.setText(rs[i]);
                                // The tag here is an Integer: index 0 ("男") gives 1 and index 1
                                // gives 2. String.valueOf on commit turns these into "1" or "2",
                                // the same values the info reply stores.
                                tvSex.setTag(i + 1);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });
        tvBirthday = ViewUtil.$(view, R.id.tv_birthday);

        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();
                // bir is expected as year-month-day separated by "-". Month 3 becomes Calendar
                // month 2 because Calendar months start at 0. An empty bir leaves the picker on
                // today.
                if (bir != null && bir.length() > 4) {
                    String[] birArr = bir.split("-");
                    calendar.set(Integer.valueOf(birArr[0]), (Integer.valueOf(birArr[1]) - 1), Integer.valueOf(birArr[2]));
                }

                DatePickerDialog dpDialog = new DatePickerDialog(SettingBasicFragment.this.getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is 0-based, so 1 is added back. Month and day are
                        // zero-padded: monthOfYear 2 and day 9 give "-03-09", the same shape the
                        // parser above splits.
                        tvBirthday.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1 < 10 ? ("0" + (monthOfYear + 1)) : (monthOfYear + 1)).append("-").append(dayOfMonth < 10 ? ("0" + dayOfMonth) : dayOfMonth));
                        // Keeps bir in step with the label so reopening the picker starts at the
                        // chosen date.
                        bir = tvBirthday.getText().toString();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                 DatePicker dp = dpDialog.getDatePicker();
                 // Birthdays later than the current time cannot be picked.
                 dp.setMaxDate(System.currentTimeMillis());
                dpDialog.show();
            }
        });

        ciPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PictureActivity.start(SettingBasicFragment.this.getActivity(), REQUEST_CODE_IMG, "tx");
            }
        });

        // Asks for the current profile with no parameters; the reply fills the views in
        // onExcutedCommand.
        doAsyncCommnad(SettingService.class, "GET_USER_BASIC_INFO", null);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (R.id.main_toolbar_commit == id) {

            String toastStr = "";
            boolean valid = true;

            // Values are read from the views at commit time, so dialog choices made since loading
            // are included.
            name = edtTxtName.getText().toString().trim();
            bir = tvBirthday.getText().toString();
            sex = String.valueOf(tvSex.getTag());

            // 校验表单数据
            if (valid) {
                // A blank name gives the required-field message; otherwise
                // ValidatorUtil.isTrueName decides, and either failure only shows a toast.
                if (StringUtil.isBlank(name)) {
                    valid = false;
                    toastStr = getString(R.string.error_field_required_truename);
                } else {
                    if (!ValidatorUtil.isTrueName(name)) {
                        valid = false;
                        toastStr = getString(R.string.error_valid_truename);
                    }
                }
            }

            if (valid) {
                HashMap<String, Object> map = new HashMap<>();
                // Only the name is Base64-encoded; sex, birthday and fileId are sent as plain
                // strings.
                map.put("name", Base64.encodeFromDefaultString(name));
                map.put("sex", String.valueOf(sex));
                map.put("birthday", getString(R.string.text_select_date).equals(bir) ? "" : bir);
                map.put("fileId", fileId);
                doAsyncCommnad(SettingService.class, "MODIFY_USER_BASIC_INFO", map);
            } else {
                showToast(toastStr);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks leave fileId and the photo unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_IMG:
                    // The picker returns the uploaded image id, which is sent on the next commit,
                    // and a local file path used for the preview.
                    fileId = data.getStringExtra("id");
                    ciPhoto.setImageURI(Uri.parse(data.getStringExtra("filePath")));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
