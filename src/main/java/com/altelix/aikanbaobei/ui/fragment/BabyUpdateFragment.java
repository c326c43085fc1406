/*
 * Loads, edits and deletes one baby's profile. On creation the fragment reads userid, familyid and
 * flag "f" from the host activity's intent and asks BabyAddService for "BABY_INFO", and
 * onExcutedCommand fills the avatar, name, sex, birthday and interest views from the reply. The
 * commit menu item checks the fields and sends "BABY_UPDATE". The delete button opens
 * DeleteDialog, whose callback asks for the password and sends "MEMBER_DELETE" when its hash
 * matches the stored one. Either success sets RESULT_OK and finishes the activity, and fields such
 * as sex, bir, fileId, name and clickAble carry state between pickers, replies and commit.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.BabyAddService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.dialog.CustomEdtDialog;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.dialog.LoadingCommitDialog;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements DeleteDialog.Dialogcallback so that confirming the delete dialog calls dialogdo on
 * this fragment, which starts the password step.
 */
public class BabyUpdateFragment extends BaseFragment implements DeleteDialog.Dialogcallback {

    /**
     * Passed to PictureActivity.start and matched in onActivityResult to pick up the chosen
     * avatar; it must differ from other request codes handled by the host activity.
     */
    private final static int REQUEST_CODE_IMG = 21;

    //头像
    private CircleImage imageView;
    //昵称
    private EditText nameEdtTxt;
    //性别
    private TextView tvSex;
    //生日
    private TextView birTv;
    //兴趣
    private EditText interestEdtTxt;
    /**
     * These are first set from the BABY_INFO reply and set again from the views on commit; bir is
     * also set by the date picker and read back to seed it.
     */
    private String name, interest, bir;
    /**
     * Holds "1" or "2" once the sex dialog is used; it defaults to "1" until the reply or the
     * dialog sets it, and is sent as is with BABY_UPDATE.
     */
    private String sex = "1";
    private String userid;
    /**
     * Stored password hash read from SPUtils in onCreateView; dialogdo compares the hash of the
     * typed password against it before any deletion.
     */
    private String zzcPassword;
    private String familyid;
    CustomEdtDialog myDialog;
    private String intentFlag;
    /**
     * Last password typed into the delete dialog; the MODIFY_USER_PASSWORD branch hashes it again
     * when saving.
     */
    private String getPassWord;
    private Button delMember;
    private LinearLayout lin;

    //删除的加载状态
    private LoadingCommitDialog loadingDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_baby, container, false);
        initToolbar(getString(R.string.text_toolbar_member_update));
        setMenu();
        // All three extras come from the activity's intent, so the host must be started with them;
        // null extras are passed on to the service unchanged.
        userid = getActivity().getIntent().getStringExtra("userid");
        familyid = getActivity().getIntent().getStringExtra("familyid");
        intentFlag = getActivity().getIntent().getStringExtra("f");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userid", userid);
        map.put("f", intentFlag);
        // Asynchronous; the answer comes back through onExcutedCommand under "BABY_INFO" and fills
        // the views found below.
        doAsyncCommnad(BabyAddService.class, "BABY_INFO", map);

        zzcPassword = SPUtils.getString(getActivity(), "zzcPassword");

        lin = ViewUtil.$(view, R.id.lin);

        // The layout fragment_add_baby is shared, and the lin block is made visible here.
        lin.setVisibility(View.VISIBLE);

        nameEdtTxt = ViewUtil.$(view, R.id.baby_add_name);
        birTv = ViewUtil.$(view, R.id.baby_add_birthday);
        interestEdtTxt = ViewUtil.$(view, R.id.baby_add_interest);
        imageView = ViewUtil.$(view, R.id.upload_photo_baby);
        tvSex = ViewUtil.$(view, R.id.tv_sex);
        // Starts with an empty tag; the BABY_INFO reply sets it to "1" or "2".
        tvSex.setTag("");

        tvSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] rs = new String[]{"男", "女"};
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()).setTitle("选择性别").setItems(rs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tvSex.setText(rs[which]);
                        // The list index maps to the sent code: choosing index 0 ("男") gives "1",
                        // and index 1 ("女") gives "2".
                        sex = String.valueOf(which + 1);
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog select = alert.create();
                select.show();
            }
        });

        birTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                //YYYY-mm-DD格式
                if (bir != null && bir.length() > 4) {
                    String[] birArr = bir.split("-");
                    calendar.set(Integer.valueOf(birArr[0]), Integer.valueOf(birArr[1]) - 1, Integer.valueOf(birArr[2]));
                }
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Zero-pads month and day so the text matches what the parser above
                        // expects, e.g. year 2015, monthOfYear 2, dayOfMonth 7 gives "2015-03-07".
                        birTv.setText(new StringBuilder().append(year).append("-")
                                .append((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1))
                                .append("-").append((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth));
                        bir = birTv.getText().toString();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                //获取日历组件
                DatePicker dp = dpDialog.getDatePicker();
                //设置日历最大日期为当前时间
                dp.setMaxDate(System.currentTimeMillis());
                // The max date set just above keeps future birthdays out of the picker.
                dpDialog.show();
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen image comes back through onActivityResult with REQUEST_CODE_IMG.
                PictureActivity.start(getActivity(), REQUEST_CODE_IMG, "tx");
            }
        });
        Button deleteMember = ViewUtil.$(view, R.id.btn_del_member);
        deleteMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                // Passing this fragment as callback routes the confirmation to dialogdo below.
                deleteDialog.setDialogCallback(BabyUpdateFragment.this);
                deleteDialog.setTitle("  当前宝宝绑定的幼儿园和智能设备删除后将无法恢复，是否确认删除？  ");
                deleteDialog.show();
            }
        });

        return view;
    }

    /**
     * Avatar file id, first taken from the BABY_INFO reply and replaced when a new picture is
     * chosen; it is sent with BABY_UPDATE and returned to the caller.
     */
    String fileId = "";

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("BABY_INFO".equals(commandId)) {
            // Each reply is expected to carry a boolean "s" for success and, on failure, a message
            // "m" that is shown as a toast.
            if ((boolean) rtnExtra.get("s")) {
                //文件ID fileId
                fileId = rtnExtra.get("FILEID").toString();
                Log.e("babyupdate fileId :", fileId);
                //头像
                if (StringUtil.isBlank(fileId)) {
                    imageView.setImageResource(R.drawable.upload_add);
                } else {
                    // NetRequest.smallImageUrl is a format string into which the file id is placed
                    // to build the thumbnail address.
                    imageView.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));
                }
                //昵称name
                name = rtnExtra.get("NAME").toString();
                if (!StringUtil.isBlank(name)) {
                    nameEdtTxt.setText(name);
                    //设置光标位置
                    nameEdtTxt.setSelection(name.length());
                }
                //性别
                sex = rtnExtra.get("SEX").toString();
                // A blank value or "1" shows male; any other value shows female.
                if (StringUtil.isBlank(sex) || "1".equals(sex)) {
                    tvSex.setTag("1");
                    tvSex.setText(getResources().getString(R.string.text_male));
                } else {
                    tvSex.setTag("2");
                    tvSex.setText(getResources().getString(R.string.text_female));
                }
                //生日
                bir = rtnExtra.get("BIRTHDAY").toString();
                if (!StringUtil.isBlank(bir)) {
                    birTv.setText(bir);
                } else {
                    // This placeholder text is what the commit check compares bir against to
                    // reject a missing birthday.
                    birTv.setText(getString(R.string.text_select_date));
                }
                //兴趣
                interest = rtnExtra.get("INTEREST").toString();
                if (!StringUtil.isBlank(interest)) {
                    interestEdtTxt.setText(interest);
                    //设置光标位置
                    interestEdtTxt.setSelection(interest.length());
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("BABY_UPDATE".equals(commandId)) {
            Log.e("onExcutedCommand", rtnExtra.toString());
            // On success the caller gets RESULT_OK with USERID, FILEID, TRUENAME and f=true; on
            // failure clickAble is reset so the user can commit again.
            if ((boolean) rtnExtra.get("s")) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("USERID", userid);
                intent.putExtra("FILEID", fileId);
                intent.putExtra("TRUENAME", name);
                intent.putExtra("f", true);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                //允许再次提交
                clickAble = true;
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("MEMBER_DELETE".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("USERID", userid);
                // f=false and no FILEID or TRUENAME distinguish a deletion from an update for the
                // activity that receives the result.
                intent.putExtra("f", false);

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }

        //修改密码回调
        if ("MODIFY_USER_PASSWORD".equals(commandId)) {
            // On success the hash of the last typed password is stored through UserManager; the
            // server message is shown either way.
            if ((boolean) rtnExtra.get("s")) {
                UserManager.saveUserPassword(getActivity(), MD5Utils.hashKeyForDisk(getPassWord));
            }
            showToast(rtnExtra.get("m").toString());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the commit item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (R.id.main_toolbar_commit == i) {
            // Checks run in order: name required, name passes isTrueName, birthday not the
            // placeholder, interest at most 10 characters. The first failure sets toastStr, and
            // valid skips the later checks.
            boolean valid = true;
            name = nameEdtTxt.getText().toString().trim();
            bir = birTv.getText().toString();
            interest = interestEdtTxt.getText().toString().trim();
            String toastStr = "";
            if (valid) {
                if (StringUtil.isBlank(name)) {
                    toastStr = getString(R.string.error_field_required_truename);
                    valid = false;
                } else if (!ValidatorUtil.isTrueName(name)) {
                    toastStr = getString(R.string.error_valid_truename);
                    valid = false;
                }
            }
            if (valid && getString(R.string.text_select_date).equals(bir)) {
                toastStr = getString(R.string.error_valid_birthday);
                valid = false;
            }
            if (valid) {
                // A blank interest passes; an interest of 11 characters fails.
                if (!StringUtil.isBlank(interest) && interest.length() > 10) {
                    toastStr = getString(R.string.error_length_interest);
                    valid = false;
                }
            }

            if (valid) {
                // Blocks a second BABY_UPDATE while one is pending; only a failed reply sets it
                // back to true.
                if (clickAble) {
                    clickAble = false;
                    HashMap<String, Object> map = new HashMap<>();
                    // Name and interest are Base64-encoded before sending, while sex, birthday,
                    // userid and fileId go as plain strings.
                    map.put("name", Base64.encodeFromDefaultString(name));
                    map.put("sex", String.valueOf(sex));
                    map.put("birthday", bir);
                    map.put("interest", Base64.encodeFromDefaultString(interest));
                    map.put("userid", userid);
                    map.put("fileId", fileId);
                    doAsyncCommnad(BabyAddService.class, "BABY_UPDATE", map);
                }
            } else {
                showToast(toastStr);
            }
        }
        // Every item, including commit, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared between the commit handler and the BABY_UPDATE reply; true means a commit may be
     * sent.
     */
    boolean clickAble = true;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_IMG:
                    // The picker returns "id" and "filePath"; the id becomes fileId so the next
                    // update sends the new avatar, and the local file serves as the preview.
                    fileId = data.getStringExtra("id");
                    imageView.setImageURI(Uri.parse(data.getStringExtra("filePath")));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void dialogdo() {

        // Second stage of deletion: after DeleteDialog is confirmed, a password dialog must be
        // passed before MEMBER_DELETE is sent.
        myDialog = new CustomEdtDialog(getActivity());
        myDialog.setDialogCallback(new CustomEdtDialog.Dialogcallback() {
            @Override
            public void dialogdo(String string) {
                getPassWord = string;
                // The typed text is hashed with MD5Utils.hashKeyForDisk and compared with
                // zzcPassword; a match sends MEMBER_DELETE with userid, familyid and f.
                if (MD5Utils.hashKeyForDisk(getPassWord).equals(zzcPassword)) {
                    HashMap<String, Object> m = new HashMap<>();
                    m.put("userid", userid);
                    m.put("familyid", familyid);
                    m.put("f", intentFlag);
                    doAsyncCommnad(BabyAddService.class, "MEMBER_DELETE", m);
                } else {
                    // On mismatch a toast is shown and the soft keyboard is toggled, and no
                    // request is sent.
                    Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();
                    ((InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        });
        // The title uses name, which holds the value from the BABY_INFO reply or from the last
        // commit attempt.
        myDialog.setTitle("此操作将会把您的宝宝【" + name + "】从您的家庭中删除！\n" + "请输入您的密码进行再次确认！");
        myDialog.setHint("请输入您的密码！");
        myDialog.show();
    }
}
