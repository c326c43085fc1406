/*
 * Shows the personal settings screen, where five rows open their own settings activities and a
 * sixth logs the user out. On creation it sends the async GET_DO_NOT_PUSH command, whose reply is
 * handled in onExcutedCommand. That handler turns the returned comma-separated list into three
 * boolean preferences keyed "1" to "3". Logout clears both cached menus and unbinds push through
 * BaiduPushUtils. A worker thread then blanks the stored user id and sends LOGOUT_LOG, while the
 * UI thread opens LoginActivity and calls MyApplication's closAllActivity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.app.MyApplication;
import com.altelix.aikanbaobei.manager.MenuCacheManager;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.SettingAboutUsActivity;
import com.altelix.aikanbaobei.ui.activity.SettingAlarmActivity;
import com.altelix.aikanbaobei.ui.activity.SettingBasicActivity;
import com.altelix.aikanbaobei.ui.activity.SettingPasswordActivity;
import com.altelix.aikanbaobei.ui.activity.SettingPhoneActivity;
import com.altelix.aikanbaobei.util.BaiduPushUtils;
import com.altelix.aikanbaobei.util.SharePreferenceUtil;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class SettingFragment extends BaseFragment {

    LinearLayout llBasic, llPwd, llPhone, llAlarm, llAboutUs, llLogout;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Only the do-not-push reply is handled here. "s" is unboxed as a Boolean success flag, so
        // a null "s" throws, and "d" is read as the data string.
        if ("GET_DO_NOT_PUSH".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                String rtn = rtnExtra.get("d").toString();
                // Keys "1", "2" and "3" are each set to true first, then switched to false if the
                // same digit appears as a token in the reply. Example: with "d" = "1,3", key "1"
                // ends false, "2" true and "3" false. A blank "d" leaves all three true. Tokens
                // are compared untrimmed, so "1, 3" matches only "1".
                int i = 1;
                while (i < 4) {
                    SharePreferenceUtil sp = new SharePreferenceUtil(getActivity());
                    sp.saveSharedPreferences(String.valueOf(i), true);
                    if (!StringUtil.isBlank(rtn)) {
                        String[] arr = rtn.split(",");
                        for (int j = 0; j<arr.length; j++) {
                            if (String.valueOf(i).equals(arr[j])) {
                                sp.saveSharedPreferences(arr[j], false);
                                // A digit matches at most one token, so the scan stops at the
                                // first hit.
                                break;
                            }
                        }
                    }
                    i++;
                }

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        initToolbar("个人设置");

        llBasic = ViewUtil.$(view, R.id.ll_setting_basic);
        llPwd = ViewUtil.$(view, R.id.ll_setting_password);
        llPhone = ViewUtil.$(view, R.id.ll_setting_phone);
        llAlarm = ViewUtil.$(view, R.id.ll_setting_alarm);
        llAboutUs = ViewUtil.$(view, R.id.ll_about_us);
        llLogout = ViewUtil.$(view, R.id.ll_setting_logout);
        // These five row listeners only start their activity, with no extras in the intent.
        llBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingBasicActivity.class);
                startActivity(intent);
            }
        });
        llPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingPasswordActivity.class);
                startActivity(intent);
            }
        });
        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingPhoneActivity.class);
                startActivity(intent);
            }
        });
        llAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingAlarmActivity.class);
                startActivity(intent);
            }
        });
        llAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingAboutUsActivity.class);
                startActivity(intent);
            }
        });
        llLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //清空菜单缓存
                MenuCacheManager.saveMenuYuan(getActivity(),"");
                MenuCacheManager.saveMenuJia(getActivity(),"");
                //清空百度推送账号
                BaiduPushUtils.unBindForApp(getActivity());
                //删除本地保存的user_id记录，记录退出log
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserManager.saveUserId(getActivity(), "");
                        // LOGOUT_LOG goes with an empty parameter map. It runs on the worker
                        // thread after the user id reset, in that order.
                        HashMap<String, Object> map = new HashMap<>();
                        doAsyncCommnad(SettingService.class, "LOGOUT_LOG", map);
                    }
                }).start();
                // Navigation to login happens at once on the UI thread, without waiting for the
                // worker thread above.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                ((MyApplication) getActivity().getApplication()).closAllActivity();
            }
        });

        // Sent every time the view is created. Its reply rewrites the three push preferences in
        // onExcutedCommand.
        doAsyncCommnad(SettingService.class, "GET_DO_NOT_PUSH", null);
        return view;
    }
}
