/*
 * Lets the user change their password from a commit item in the options menu.
 * onOptionsItemSelected checks the current, new and repeated passwords in turn. It then sends the
 * old and new passwords in MODIFY_USER_PASSWORD, both hashed with MD5Utils.hashKeyForDisk. The new
 * plain value is kept in the password field, so the success branch of onExcutedCommand can hash it
 * again. That branch stores the hash through UserManager and under the SPUtils key "zzcPassword",
 * then finishes the activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class SettingPasswordFragment extends BaseFragment {

    EditText edtTxtPwd, edtTxtPwdNow, edtTxtPwdRepeat;
    /**
     * Plain new password, set on each commit tap and read again when the reply arrives. A later
     * tap before the reply replaces it.
     */
    String password;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // The message in "m" is toasted after both success and failure. On success, the stored
        // password is updated and the activity is finished before the toast.
        if ("MODIFY_USER_PASSWORD".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                UserManager.saveUserPassword(getActivity(), MD5Utils.hashKeyForDisk(password));
                SPUtils.putString(getActivity(), "zzcPassword", MD5Utils.hashKeyForDisk(password));
                getActivity().finish();
            }
            showToast( rtnExtra.get("m").toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_password, container, false);
        initToolbar("密码设置");
        edtTxtPwdNow = ViewUtil.$(view, R.id.et_pwd_now);
        edtTxtPwd = ViewUtil.$(view, R.id.et_pwd);
        edtTxtPwdRepeat = ViewUtil.$(view, R.id.et_pwd_repeat);
        setMenu();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the item whose id, main_toolbar_commit, starts the submission below.
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_commit == item.getItemId()) {
            String pwdNow = edtTxtPwdNow.getText().toString();
            password = edtTxtPwd.getText().toString();
            String pwdRepeat = edtTxtPwdRepeat.getText().toString();

            //检查
            boolean valid = true;
            String toastStr = "";
            // Each block runs only while valid is still true, so only the first failure's message
            // is shown. Example: a blank current password together with a mismatched repeat yields
            // just the required-password message.
            if (valid) {
                if (StringUtil.isBlank(pwdNow)) {
                    toastStr = getString(R.string.error_field_required_password);
                    valid = false;
                }
                else if (!ValidatorUtil.isPasswordValid(pwdNow)) {
                    toastStr = getString(R.string.error_valid_password);
                    valid = false;
                }
            }
            if (valid) {
                if (StringUtil.isBlank(password)) {
                    toastStr = getString(R.string.error_field_required_password);
                    valid = false;
                }
                else if (!ValidatorUtil.isPasswordValid(password)) {
                    toastStr = getString(R.string.error_valid_password);
                    valid = false;
                }
            }
            if (valid) {
                // Inputs are not trimmed, so the repeat must match the new password exactly,
                // spaces included.
                if (!password.equals(pwdRepeat)) {
                    toastStr = getString(R.string.error_valid_validpwd);
                    valid = false;
                }
            }
            if (valid) {
                //执行修改账号密码操作
                HashMap<String, Object> map = new HashMap<>();
                // The old and new passwords are sent under "oldpwd" and "newpwd" as hashKeyForDisk
                // values. This is the same form that is saved locally on success.
                map.put("oldpwd", MD5Utils.hashKeyForDisk(pwdNow));
                map.put("newpwd", MD5Utils.hashKeyForDisk(password));
                doAsyncCommnad(SettingService.class, "MODIFY_USER_PASSWORD", map);
            }else {
                showToast(toastStr);
            }
        }
        // Returns super's result whether or not the commit item was handled.
        return super.onOptionsItemSelected(item);
    }
}
