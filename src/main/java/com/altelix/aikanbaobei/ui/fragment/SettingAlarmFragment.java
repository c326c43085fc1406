/*
 * Shows three reminder toggles and stores each one's on/off state in shared preferences under the
 * keys "1", "2" and "3", matching the order the buttons are added to the list. onCreateView
 * restores each toggle from its key, and each toggle's listener writes its own key as soon as it
 * changes. When the fragment stops, onStop reads the three keys again, collects the ones that are
 * off, and sends that set to SettingService with MODIFY_DO_PUSH.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.util.SharePreferenceUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.widgets.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingAlarmFragment extends BaseFragment {

    ToggleButton tglBtnJcsj;
    ToggleButton tglBtnXytz;
    ToggleButton tglBtnXyfc;

    /**
     * Order matters: index i is restored from preference key i + 1, so reordering the add calls
     * changes which key each button reads.
     */
    List<ToggleButton> list = new ArrayList<ToggleButton>();

    /**
     * Keys of the reminders that are switched off; rebuilt on each onStop and sent as "set".
     */
    Set set = new HashSet();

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
        View view = inflater.inflate(R.layout.fragment_setting_alarm, container, false);

        initToolbar("提醒设置");

        tglBtnJcsj = ViewUtil.$(view, R.id.tglBtn_jcsj);
        tglBtnXytz = ViewUtil.$(view, R.id.tglBtn_xytz);
        tglBtnXyfc = ViewUtil.$(view, R.id.tglBtn_xyfc);

        list.add(tglBtnJcsj);
        list.add(tglBtnXytz);
        list.add(tglBtnXyfc);

        SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(getActivity());
        boolean flag;
        // Index 0 reads key "1", index 1 reads "2", and index 2 reads "3". These are the same keys
        // the listeners below write for the jcsj, xytz and xyfc buttons.
        for(int i = 0; i < list.size(); i++) {
            //获取数据
            flag = sharePreferenceUtil.loadBooleanSharedPreference(String.valueOf(i + 1));
            if (flag) {
                list.get(i).setToggleOn();
            } else {
                list.get(i).setToggleOff();
            }
        }

        tglBtnJcsj.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                // Each listener writes only its own key, and the stored value is simply the new
                // toggle state.
                SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(SettingAlarmFragment.this.getActivity());
                if (on) {
                    sharePreferenceUtil.saveSharedPreferences("1", true);
                } else {
                    sharePreferenceUtil.saveSharedPreferences("1", false);
                }
            }
        });
        tglBtnXytz.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(SettingAlarmFragment.this.getActivity());
                if (on) {
                    sharePreferenceUtil.saveSharedPreferences("2", true);
                } else {
                    sharePreferenceUtil.saveSharedPreferences("2", false);
                }
            }
        });
        tglBtnXyfc.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(SettingAlarmFragment.this.getActivity());
                if (on) {
                    sharePreferenceUtil.saveSharedPreferences("3", true);
                } else {
                    sharePreferenceUtil.saveSharedPreferences("3", false);
                }
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        SharePreferenceUtil sharePreferenceUtil = new SharePreferenceUtil(SettingAlarmFragment.this.getActivity());
        boolean flag;
        // Cleared first so that keys switched back on since the last stop are not sent again.
        set.clear();
        // Runs over keys 1 to 3, the same three keys the toggles write.
        for(int i = 1; i < 4; i++) {
            //获取数据
            flag = sharePreferenceUtil.loadBooleanSharedPreference(String.valueOf(i));

            // Only keys that are off are collected; for example, if only the second toggle is off,
            // the set is {"2"}.
            if (!flag) {
                set.add(String.valueOf(i));
            }
        }

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("set", set);
        // Sent on every stop, even if no toggle changed during this visit.
        doAsyncCommnad(SettingService.class, "MODIFY_DO_PUSH", map);
    }
}
