/*
 * Screen for creating a class: it loads the school's video channels into a checklist, lets the
 * user toggle them, and submits a class name with the ids of the checked channels. Both server
 * calls go through the inherited doAsyncCommnad, and their replies arrive in onExcutedCommand,
 * which branches on the command id. One parameter map holds the school code for the channel
 * request and later gains the name and selected ids, so the add request carries the school code
 * too.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.models.response.VideoChannelListResponse;
import com.altelix.aikanbaobei.service.ClassAddService;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassAddFragment extends BaseFragment {

    CommonAdapter<VideoChannel> adapter;
    String className;
    String schoolCode;
    EditText edtTxt_class;
    ListView listView; //受控ListView对象
    List<VideoChannel> list = new ArrayList<>();
    /**
     * Request parameters shared by both commands. The set that follows collects the vid of every
     * checked channel and is sent as-is with CLASS_ADD.
     */
    HashMap map = new HashMap();
    //已选中的视频频道id集合
    Set set=new HashSet();
    /**
     * Blocks duplicate submissions: it is cleared when CLASS_ADD is sent and set again only if
     * that add fails.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        //需因为同一页面可能调用不同的异步命令，所以需要做分支处理
        if ("SCHOOL_VIDEO_CHANNEL_LIST".equals(commandId)) {
            boolean success = (boolean) rtnExtra.get("s");
            if (success) {
                //往接收数据的list添加数据
                VideoChannelListResponse channelListResponse = (VideoChannelListResponse) rtnExtra.get("channelList");
                // Both the command's "s" flag and the response's own flag must be true. Rows are
                // appended to any already in the list, not replacing them.
                if (channelListResponse.getS()) {
                    //请求成功
                    list.addAll(channelListResponse.getVideoChannels());
                    if (list != null && list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }else if ("CLASS_ADD".equals(commandId)){
            boolean success = (boolean) rtnExtra.get("s");
            if (success) {
                // On success, the class name and the server-returned id go back to the calling
                // activity as "cname" and "cid", and the screen finishes.
                Intent intent=new Intent();
                intent.putExtra("cname",className);
                intent.putExtra("cid",rtnExtra.get("ID").toString());
                getActivity().setResult(Activity.RESULT_OK,intent);
                getActivity().finish();
            }else{
                // Re-enabling lets the user retry after a failed add.
                clickAble = true;
            }
            // The server's "m" message is shown whether the add succeeded or not.
            showToast(rtnExtra.get("m").toString());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_add, container, false);

        initToolbar("添加班级");
        setMenu();

        ViewUtil.$(view, R.id.class_delete).setVisibility(View.GONE);
        listView = ViewUtil.$(view, R.id.list);
        edtTxt_class = ViewUtil.$(view, R.id.edtTxt_classname);

        // The school code comes from the hosting activity's "sid" intent extra.
        schoolCode = getActivity().getIntent().getStringExtra("sid");

        adapter = new CommonAdapter<VideoChannel>(getActivity(), list, R.layout.item_list_class_add) {

            @Override
            public void convert(AdapterViewHolder holder, VideoChannel item) {
                //重写CommonAdapter里的convert()方法，实现对每行item数据的关联
                ImageView iv = holder.getView(R.id.iv_class_check);
                iv.setImageResource(R.drawable.list_check_box2_off);
                TextView tv=holder.getView(R.id.tv_class_name);
                tv.setText(item.vname);

                // The icon follows the item's state, where "1" means checked, so a recycled row
                // shows the right box.
                if("1".equals(item.state)){
                    iv.setImageResource(R.drawable.list_check_box2_on);
                } else {
                    iv.setImageResource(R.drawable.list_check_box2_off);
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Flips the item's state and the selected-id set together so they stay in step,
                // and swaps the visible icon directly instead of redrawing the list. For example,
                // tapping an unchecked channel sets its state to "1" and adds its vid to set;
                // tapping it again reverses both.
                AdapterViewHolder vh=(AdapterViewHolder)view.getTag();
                ImageView iv=vh.getView(R.id.iv_class_check);
                if("1".equals(list.get(position).state)){
                    list.get(position).state="0";
                    iv.setImageResource(R.drawable.list_check_box2_off);
                    set.remove(list.get(position).vid);
                } else {
                    list.get(position).state="1";
                    iv.setImageResource(R.drawable.list_check_box2_on);
                    set.add(list.get(position).vid);
                }
            }
        });

        map.put("scode",schoolCode);
        // The channel request goes out as soon as the view is built, and rows appear once its
        // reply reaches onExcutedCommand.
        doAsyncCommnad(ClassManageService.class, "SCHOOL_VIDEO_CHANNEL_LIST", map);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.main_toolbar_add == item.getItemId()) {
            // The name is trimmed, then rejected if blank or longer than 6 characters. For
            // example, "Class One" (9 characters) is refused and "Sun" passes. Only then, and only
            // if no add is already in flight, is the request sent.
            className = edtTxt_class.getText().toString().trim();
            //对输入的班级名称进行判断
            if (StringUtil.isBlank(className)) {
                showToast(getString(R.string.error_field_required_classname));
            } else if(className.length() > 6) {
                showToast(getString(R.string.error_valid_classname));
            } else if (clickAble) {
                clickAble = false;
                // The name is sent Base64-encoded, and the selected ids are sent as the Set
                // itself.
                map.put("sName",Base64.encodeFromDefaultString(className));
                map.put("videoIds", set);
                doAsyncCommnad(ClassAddService.class, "CLASS_ADD", map);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
