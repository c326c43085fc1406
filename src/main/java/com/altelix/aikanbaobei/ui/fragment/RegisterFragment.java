/*
 * Runs a registration form. A button sends the mobile number to request a verification code and
 * starts a 60-second countdown, and the commit menu validates every field before sending a
 * "DO_REGISTER" command. Replies arrive in onExcutedCommand in sequence. A successful register
 * stores the user name and hashed password in preferences and sends a "login" command with them. A
 * successful login saves the user, starts push work and opens the main screen in a fresh task,
 * while a failed login opens the login screen instead. clickAble blocks repeat register submits
 * until one fails.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.android.pushservice.PushManager;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.service.LoginService;
import com.altelix.aikanbaobei.service.RegisterService;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.util.BaiduPushUtils;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.TimeCountUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class RegisterFragment extends BaseFragment {
    private EditText mobileView;
    private EditText truenameEdtTxt;
    private EditText pwdEdtTxt;
    private EditText pwd_reEdtTxt;
    private EditText verify_codeEdtTxt;
    private Button verifyBtn;

    /**
     * The user's mobile number. It is set when a code is requested and again on commit, and then
     * reused for the stored login and the login request.
     */
    String userName = "";
    /**
     * Plain text from the form until registration succeeds; after that it holds the hash that the
     * login request and UserManager receive.
     */
    String password;

    /**
     * Cleared when a register request goes out and set again only when the server rejects it.
     * After a successful register it stays false, since both login outcomes leave this screen.
     */
    boolean clickAble = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        initToolbar("注册");
        setMenu();
        mobileView = ViewUtil.$(view, R.id.mobile_number);
        pwdEdtTxt = ViewUtil.$(view, R.id.register_pwd);
        pwd_reEdtTxt = ViewUtil.$(view, R.id.register_pwd_repeat);
        truenameEdtTxt = ViewUtil.$(view, R.id.register_truename);

        verify_codeEdtTxt = ViewUtil.$(view, R.id.register_verify_code);
        verifyBtn = ViewUtil.$(view, R.id.btn_get_verify);
        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toastStr = "";
                View focusView = null;
                boolean valid = true;
                String mobileNumber = mobileView.getText().toString().trim();

                // The blank check comes before the format check, so an empty field gets the
                // required-field message.
                if (StringUtil.isBlank(mobileNumber)) {
                    toastStr = getString(R.string.error_field_required_mobile);
                    focusView = mobileView;
                    valid = false;
                } else if (!ValidatorUtil.isMobileValid(mobileNumber)) {
                    toastStr = getString(R.string.error_valid_mobile);
                    focusView = mobileView;
                    valid = false;
                }

                if(valid){
                    // The button is made unclickable and the countdown is started before the
                    // request is sent, so repeated taps cannot send more code requests. The
                    // countdown runs for 60000 ms with 1000 ms ticks.
                    verifyBtn.setClickable(false);
                    timeCountUtil = new TimeCountUtil(getActivity(), 60000, 1000, verifyBtn);
                    timeCountUtil.start();
                    userName = mobileNumber;
                    HashMap<String,Object> map = new HashMap<String, Object>();
                    map.put("mobile",mobileNumber);
                    doAsyncCommnad(RegisterService.class,"GET_MOBILE_VERIFICATION_CODE",map);
                } else {
                    // focusView is set whenever valid is false, so it is non-null here.
                    focusView.requestFocus();
                    showToast(toastStr);
                }
            }
        });

        return view;
    }

    TimeCountUtil timeCountUtil;
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
          if("GET_MOBILE_VERIFICATION_CODE".equals(commandId)){
              boolean s = (boolean)rtnExtra.get("s");
              // A refused code request ends the countdown early by running its finish step and
              // then cancelling it.
              if(!s){
                  showToast((String)rtnExtra.get("m"));
                  timeCountUtil.onFinish();
                  timeCountUtil.cancel();
              }
          } else if("DO_REGISTER".equals(commandId)){
              boolean s = (boolean)rtnExtra.get("s");
              if(s){
                  SPUtils.putString(getActivity(), "zzcUserName", userName);
                  // Only the hash of the password goes into preferences, next to the user name.
                  SPUtils.putString(getActivity(), "zzcPassword", MD5Utils.hashKeyForDisk(password));
                  // From here on, password holds the hash, so the login request and the later
                  // UserManager.save both use the same hashed form that was sent at registration.
                  password = MD5Utils.hashKeyForDisk(password);
                  HashMap<String, Object> params = new HashMap<String, Object>();
                  params.put("username", userName);
                  params.put("password", password);
                  doAsyncCommnad(LoginService.class,"login",params);
              } else {
                  clickAble = true;
                  showToast((String)rtnExtra.get("m"));
              }
          } else if("login".equals(commandId)){
              Intent intent = null;
              boolean s = (boolean)rtnExtra.get("s");
              if(s){
                  // "uId" is read with toString, so a successful login reply must contain it.
                  String uid = rtnExtra.get("uId").toString();
                  UserManager.save(getActivity(),uid,userName,password);
                  // 0: log in to the push service with the API key
                  PushManager.startWork(getActivity().getApplicationContext(),
                          0,
                          BaiduPushUtils.getMetaValue(getActivity().getApplicationContext(), "api_key"));
                  intent = new Intent(getActivity(),MainActivity.class);
              } else {
                  intent = new Intent(getActivity(),LoginActivity.class);
              }
              // NEW_TASK together with CLEAR_TASK drops this screen and everything below it, so
              // pressing back does not return to registration.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              startActivity(intent);
          }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(R.id.main_toolbar_commit == item.getItemId()){
            String toastStr = "";
            View focusView = null;
            boolean valid = true;
            userName = mobileView.getText().toString().trim();
            password = pwdEdtTxt.getText().toString();
            String password_re = pwd_reEdtTxt.getText().toString();
            String truename = truenameEdtTxt.getText().toString().trim();
            String verify_code = verify_codeEdtTxt.getText().toString().trim();

            // The checks run in order and the first failure wins: that field gets focus and its
            // message is toasted. E.g. a valid number with an empty code reports the code,
            // whatever the password fields hold.
            if (StringUtil.isBlank(userName)) {
                toastStr = getString(R.string.error_field_required_mobile);
                focusView = mobileView;
                valid = false;
            } else if (!ValidatorUtil.isMobileValid(userName)) {
                toastStr = getString(R.string.error_valid_mobile);
                focusView = mobileView;
                valid = false;
            } else if (StringUtil.isBlank(verify_code)) {
                toastStr = getString(R.string.error_valid_verifycode);
                focusView = verify_codeEdtTxt;
                valid = false;
            } else if (StringUtil.isBlank(truename)) {
                toastStr = getString(R.string.error_field_required_truename);
                focusView = truenameEdtTxt;
                valid = false;
            } else if (!ValidatorUtil.isTrueName(truename)) {
                toastStr = getString(R.string.error_valid_truename);
                focusView = truenameEdtTxt;
                valid = false;
            } else if (StringUtil.isBlank(password)) {
                toastStr = getString(R.string.error_field_required_password);
                focusView = pwdEdtTxt;
                valid = false;
            } else if(!ValidatorUtil.isPasswordValid(password)){
                toastStr = getString(R.string.error_valid_password);
                focusView = pwdEdtTxt;
                valid = false;
            }else if (!password.equals(password_re)) {
                toastStr = getString(R.string.error_valid_validpwd);
                focusView = pwd_reEdtTxt;
                valid = false;
            }

            if(valid){
                // Taps are ignored while a register request is in flight.
                if(clickAble){
                    clickAble = false;
                    HashMap<String,Object> map = new HashMap<String, Object>();
                    map.put("mobile",userName);
                    // The real name is sent Base64-encoded and the password is hashed with the
                    // same function used for preferences and login.
                    map.put("truename", Base64.encodeFromDefaultString(truename));
                    map.put("password", MD5Utils.hashKeyForDisk(password));
                    map.put("verify_code",verify_code);

                    doAsyncCommnad(RegisterService.class,"DO_REGISTER",map);
                }
            }else{
                focusView.requestFocus();
                showToast(toastStr);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
