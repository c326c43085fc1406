/*
 * Shows the installed app's version name on the about screen, looking it up through PackageManager
 * for the app's own package.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.util.ViewUtil;

import java.util.HashMap;

public class SettingAboutUsFragment extends BaseFragment {
    TextView vNowTxt;
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_DO_NOT_PUSH".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                String dnp = (String)rtnExtra.get("d");
                String[] dnps = dnp.split(",");
            }
        } else if ("MODIFY_DO_PUSH".equals(commandId)) {
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        initToolbar("关于我们");

        vNowTxt = ViewUtil.$(view, R.id.v_now);
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks for no extra package details; versionName is the one read from the
            // installed package.
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            vNowTxt.setText("当前版本：" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return view;
    }
}
