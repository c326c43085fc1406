/*
 * Builds a grid of entry tiles, each with an icon, a title and an optional activity class name
 * that a tap on the icon opens by reflection. One fixed setting tile comes first, followed by
 * tiles built from two parallel arrays of titles and icons. The fragment also sends a
 * GET_USER_INTEGRAL command to SettingService when the view is created and again when the options
 * menu is created. The reply arrives in onExcutedCommand, which stores the total score under the
 * key zzcTotalScore for other screens to read.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.More;
import com.altelix.aikanbaobei.models.response.UserSettingInfoResponse;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends BackHandledFragment implements MainActivity.RefreshTitle {
    List<More> list = new ArrayList<>();
    private GridView moreGrid;
    CommonAdapter<More> moreAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more, container, false);
        initToolbar("更多");
        setMenu();

        moreGrid = ViewUtil.$(view, R.id.more_gridview);
        // The list is a field that outlives the view, so clearing it stops the tiles from doubling
        // when onCreateView runs again.
        list.clear();
        // The setting tile is added before the loop, so it always sits at grid position 0.
        More more = new More();
        more.setSpec("setting");
        more.setIcon(R.drawable.more_index_setting);
        more.setTitle("个人设置");
        more.setTarget("com.altelix.aikanbaobei.ui.activity.SettingActivity");
        list.add(more);

        // data and image are read with the same index, so they must keep the same length (7 now)
        // or image[i] throws.
        String[] data = {"和宝贝评选", "积分", "舞蹈", "卡通动画", "中国字画出来", "小主持人培训", "儿童模特培训" };
        int[] image  = {R.drawable.selection, R.drawable.ls_jcsj, R.drawable.dance_gray, R.drawable.carton_gray, R.drawable.maobi_gray, R.drawable.host_gray, R.drawable.model_gray};

        for (int i=0;i<data.length;i++){
            More m = new More();
            // Only the first two titles get a target; tiles from index 2 onward keep whatever
            // target More starts with.
            if (i==0) m.setTarget("com.altelix.aikanbaobei.ui.activity.BabyEvaluationActivity");
            else if(i==1) m.setTarget("com.altelix.aikanbaobei.ui.activity.IntegralActivity");
            m.setTitle(data[i]);
            m.setIcon(image[i]);
            list.add(m);
        }


        moreAdapter = new CommonAdapter<More>(getActivity(), list, R.layout.item_grid_more) {
            @Override
            public void convert(AdapterViewHolder holder, More item) {
                holder.setText(R.id.text_title,item.getTitle());
                CircleImage ci = holder.getView(R.id.image);
                ci.setImageResource(item.getIcon());
                final String target =item.getTarget();
                // Only the icon view takes the tap, not the whole cell; the target is copied into
                // a final local so the listener opens this item's activity.
                holder.getView(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The class is looked up by its string name at tap time, so a renamed
                            // or missing activity fails only here and the catch prints the trace.
                            Class<?> activty = Class.forName(target);
                            Intent intent = new Intent(getActivity(), activty);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        moreGrid.setAdapter(moreAdapter);
        doAsyncCommnadzzc(SettingService.class, "GET_USER_INTEGRAL", null);
        System.out.println(" onCreateView ------- ！！！！！！！！！！！ ");
        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_USER_INTEGRAL".equals(commandId)) {
            // Casting to Boolean unboxes the "s" flag, so the reply map must always carry it; the
            // inner getS() check is a second, response-level success flag.
            boolean success1 = (Boolean) rtnExtra.get("s");
            if (success1) {
                UserSettingInfoResponse userSettingInfoResponse = (UserSettingInfoResponse) rtnExtra.get("TOTALSCORE");
                if (userSettingInfoResponse.getS()) {
                    SPUtils.putString(getActivity(), "zzcTotalScore", userSettingInfoResponse.getInfo().getTotalScore());
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onRefreshTitlte() {
        // Called through MainActivity.RefreshTitle so the host can put this tab's title back on
        // the shared toolbar.
        initToolbar("更多");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Asking again each time the menu is created refreshes the stored score.
        doAsyncCommnadzzc(SettingService.class, "GET_USER_INTEGRAL", null);
    }

}
