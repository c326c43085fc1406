/*
 * Changes the account's mobile number in two steps. The verify button validates the number,
 * disables itself, starts a TimeCountUtil bound to it and requests a code through RegisterService.
 * The commit menu item validates the number and code and sends MODIFY_USER_MOBILE through
 * SettingService. onExcutedCommand ends the countdown early if sending the code fails. After the
 * change reply it re-enables submission and closes the activity on success. The clickAble flag
 * links the submit path to that reply.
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
import android.widget.Button;
import android.widget.EditText;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.RegisterService;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.TimeCountUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class SettingPhoneFragment extends BaseFragment {

    private EditText etMobile;
    private EditText etVerifyCode;
    private Button btnVerify;
    /**
     * Number last used for a code request or a submission. The commit path overwrites it from the
     * text box, so the number sent is the one on screen at submit time.
     */
    String mobile = "";

    /**
     * Created only on a valid verify click, and GET_MOBILE_VERIFICATION_CODE is sent only after
     * that. So the failure branch in onExcutedCommand always finds it set.
     */
    TimeCountUtil timeCountUtil;
    /**
     * Turns false when a change request is sent and true again when its reply arrives. Repeated
     * commit taps in between therefore send one request.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_MOBILE_VERIFICATION_CODE".equals(commandId)) {
            // Only a failed code request needs action. The toast shows "m", then the timer's
            // finish step runs at once and the timer is cancelled, ending the countdown early.
            if (! ((Boolean) rtnExtra.get("s"))) {
                showToast((String) rtnExtra.get("m"));
                timeCountUtil.onFinish();
                timeCountUtil.cancel();
            }
        } else if ("MODIFY_USER_MOBILE".equals(commandId)) {
            if (((Boolean) rtnExtra.get("s"))) {
                //关闭此页面
                getActivity().finish();
            }
            // Reset after both success and failure, so another submit is allowed.
            clickAble = true;
            showToast((String) rtnExtra.get("m"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_phone, container, false);
        initToolbar("电话设置");
        setMenu();
        btnVerify = ViewUtil.$(view, R.id.btn_get_verify);
        etMobile = ViewUtil.$(view, R.id.et_mobile_number);
        etVerifyCode = ViewUtil.$(view, R.id.et_verify_code);
        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean valid = true;
                String toastStr = "";
                // Trimmed before checking, so surrounding spaces are ignored.
                String mobileNumber = etMobile.getText().toString().trim();

                if (StringUtil.isBlank(mobileNumber)) {
                    toastStr = getString(R.string.error_field_required_mobile);
                    valid = false;
                } else if (!ValidatorUtil.isMobileValid(mobileNumber)) {
                    toastStr = getString(R.string.error_valid_mobile);
                    valid = false;
                }
                if (valid) {
                    //变成不可点击
                    btnVerify.setClickable(false);
                    //开始计时
                    timeCountUtil = new TimeCountUtil(getActivity(), 60000, 1000, btnVerify);
                    timeCountUtil.start();

                    //执行获取服务器验证码操作
                    HashMap<String, Object> map = new HashMap<>();
                    mobile = mobileNumber;//点击暂时保存
                    map.put("mobile", mobileNumber);
                    doAsyncCommnad(RegisterService.class, "GET_MOBILE_VERIFICATION_CODE", map);
                } else {
                    showToast(toastStr);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_commit == item.getItemId()) {
            boolean valid = true;
            String toastStr = "";
            mobile = etMobile.getText().toString().trim();
            String verify_code = etVerifyCode.getText().toString().trim();
            // The code check comes after the mobile checks in one else-if chain, so a blank code
            // is reported only when the number is valid. Example: an empty number and an empty
            // code show only the required-mobile message.
            if (StringUtil.isBlank(mobile)) {
                toastStr = getString(R.string.error_field_required_mobile);
                valid = false;
            } else if (!ValidatorUtil.isMobileValid(mobile)) {
                toastStr = getString(R.string.error_valid_mobile);
                valid = false;
            } else if (StringUtil.isBlank(verify_code)) {
                toastStr = getString(R.string.error_valid_verifycode);
                valid = false;
            }

            if (valid) {
                // A tap while a request is outstanding passes validation but sends nothing and
                // shows no toast.
                if (clickAble) {
                    clickAble = false;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("mobile", mobile);
                    map.put("checkCode", verify_code);
                    doAsyncCommnad(SettingService.class, "MODIFY_USER_MOBILE", map);
                }
            } else {
                showToast(toastStr);
            }

        }
        // Returns super's result for every item.
        return super.onOptionsItemSelected(item);
    }
}
