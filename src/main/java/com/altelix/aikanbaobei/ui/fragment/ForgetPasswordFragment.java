/*
 * Drives a password reset form. A button requests a verification code for the entered mobile
 * number, and the toolbar commit item submits the number, the code and a hashed new password. Both
 * paths validate first, focusing the first bad field and showing its message. A code request
 * starts a 60-second countdown on the button, which is ended early if the server reports failure;
 * a successful reset closes the host activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.ForgetPasswordService;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.TimeCountUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class ForgetPasswordFragment extends BaseFragment {

    // UI references.
    private EditText mobileView;
    private EditText pwdEdtTxt,pwd_reEdtTxt, verify_codeEdtTxt;
    private Button verifyBtn;
    /**
     * A new one is created on each code request; a failed reply stops the latest one.
     */
    TimeCountUtil timeCountUtil;

    /*
    * 账号
    * */
    String userName ="";

    /**
     * Set false when a reset is sent and back to true only by a failed reply, so extra commit taps
     * while waiting are ignored.
     */
    boolean clickAble = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_password, container, false);
        initToolbar("忘记密码");
        setMenu();
        mobileView = ViewUtil.$(view, R.id.mobile_number_forget);
        pwdEdtTxt=ViewUtil.$(view, R.id.pwd_forget);
        pwd_reEdtTxt = ViewUtil.$(view, R.id.pwd_forget_repeat);
        verify_codeEdtTxt=ViewUtil.$(view, R.id.verify_code_forget);
        verifyBtn=ViewUtil.$(view, R.id.btn_get_verify_forget);

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = true;
                String toastStr = "";
                View focusView = null;
                String mobileNumber = mobileView.getText().toString().trim();
                // The blank check comes first, so an empty field gets the required message and not
                // the format one.
                if (StringUtil.isBlank(mobileNumber)) {
                    toastStr = getString(R.string.error_field_required_mobile);
                    valid = false;
                    focusView = mobileView;
                } else if (!ValidatorUtil.isMobileValid(mobileNumber)) {
                    toastStr = getString(R.string.error_valid_mobile);
                    valid = false;
                    focusView = mobileView;
                }
                if (valid) {
                    //验证通过，并获取验证码
                    verifyBtn.setClickable(false);
                    timeCountUtil = new TimeCountUtil(getActivity(), 60 * 1000, 1000, verifyBtn);
                    timeCountUtil.start();
                    userName = mobileNumber;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("mobile", mobileNumber);
                    doAsyncCommnad(ForgetPasswordService.class, "GET_MOBILE_VERIFICATION_CODE_FORGET", map);
                } else {
                    // Both failing branches set focusView, so it is non-null here.
                    focusView.requestFocus();
                    showToast(toastStr);
                }
            }
        });

        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if("GET_MOBILE_VERIFICATION_CODE_FORGET".equals(commandId)){
            String m = (String)rtnExtra.get("m");
            // "s" is cast directly, so it must be a Boolean. On failure onFinish and cancel end
            // the countdown early; on success the countdown keeps running.
            if(!(boolean)rtnExtra.get("s")){
                showToast(m);
                timeCountUtil.onFinish();
                timeCountUtil.cancel();
            }
        }else if("DO_FORGET".equals(commandId)){
            String m = (String)rtnExtra.get("m");
            if((boolean)rtnExtra.get("s")){
                showToast(m);
                // Success closes the whole host activity, not just this fragment.
                getActivity().finish();
            }else{
                clickAble = true;
                showToast(m);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_commit == item.getItemId()){
            //确定按钮
            boolean valid = true;
            String toastStr = "";
            View focusView = null;
            // Checks run in order: number required, number format, code, password required,
            // password rules, repeat match; only the first failure is reported.
            userName = mobileView.getText().toString().trim();
            String password = pwdEdtTxt.getText().toString();
            String password_re = pwd_reEdtTxt.getText().toString();
            String verify_code = verify_codeEdtTxt.getText().toString().trim();
            if (StringUtil.isBlank(userName)) {
                toastStr = getString(R.string.error_field_required_mobile);
                focusView = mobileView;
                valid = false;
            } else if (!ValidatorUtil.isMobileValid(userName)) {
                toastStr = getString(R.string.error_valid_mobile);
                focusView = mobileView;
                valid = false;
            }else if(StringUtil.isBlank(verify_code)){
                toastStr = getString(R.string.error_valid_verifycode);
                focusView = verify_codeEdtTxt;
                valid = false;
            } else if (StringUtil.isBlank(password)) {
                toastStr = getString(R.string.error_field_required_password);
                focusView = pwdEdtTxt;
                valid = false;
            } else if (!ValidatorUtil.isPasswordValid(password)) {
                toastStr = getString(R.string.error_valid_password);
                focusView = pwdEdtTxt;
                valid = false;
            } else if(!password.equals(password_re)) {
                toastStr = getString(R.string.error_valid_validpwd);
                focusView = pwd_reEdtTxt;
                valid = false;
            }
            if (valid) {
                // While a reset is pending, a valid commit does nothing and shows no message.
                if(clickAble){
                    clickAble = false;
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("mobile", userName);
                    // The password is sent only as the MD5Utils.hashKeyForDisk value, and the code
                    // as typed after trimming.
                    map.put("password", MD5Utils.hashKeyForDisk(password));
                    map.put("verify_code", verify_code);
                    doAsyncCommnad(ForgetPasswordService.class, "DO_FORGET", map);
                }
            } else {
                // There was an error; focus the first
                // form field with an error.
                focusView.requestFocus();
                showToast(toastStr);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
