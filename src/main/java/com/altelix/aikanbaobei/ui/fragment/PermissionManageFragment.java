/*
 * Edits which permissions a staff member holds at a school. The list of all permissions is read
 * from the bundled permission XML resource into maps with spec, title and tag keys and shown as
 * checkbox rows, while set holds the spec strings currently ticked. onCreateView asks the server
 * for the member's current permissions; onExcutedCommand ticks the matching rows and adds them to
 * set, and row taps toggle tag and set together. The modify menu item sends set as roles, with
 * clickAble blocking repeat sends until a failed reply re-enables it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.PermissionManageService;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionManageFragment extends BaseFragment{
    ListView listView;
    CommonAdapter<HashMap> adapter;
    List<HashMap> list;
    //存放已选中的权限标识
    Set set =new HashSet();
    /**
     * True while a modify request may be sent; cleared when one is sent and set again only by a
     * failed reply.
     */
    boolean clickAble=true;

    String sCode;
    //职员《教师》编号
    String userId;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if("GET_MANAGER_PERMISSION".equals(commandId))
        {
            if((boolean)rtnExtra.get("s"))
            {
                // The "d" entry is a comma-separated list of permission specs, for example "a,c"
                // splits into "a" and "c"; a blank value leaves every row as the XML defined it.
                String d=(String)rtnExtra.get("d");
                if(!StringUtil.isBlank(d))
                {
                    String[] arr=d.split(",");
                    //记录到set
                    for(int i=0;i<arr.length;i++)
                    {
                        // Each returned spec is added to set even if no row has that spec, so it
                        // is sent back unchanged on save; every row whose spec matches gets tag
                        // "1".
                        set.add(arr[i]);
                        //高亮选中状态显示
                        for(int j=0;j<list.size();j++)
                        {
                            if(list.get(j).get("spec").equals(arr[i]))
                            {
                                //显示选中状态
                                list.get(j).put("tag","1");
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
        //修改教师权限
        else if("MODIFY_MANAGER_PERMISSION".equals(commandId))
        {
            if((boolean)rtnExtra.get("s"))
            {
                // A successful save closes the hosting activity; on failure the toast shows the
                // "m" entry and the menu item works again.
                getActivity().finish();
            }
            else
            {
                //可以再次点击确认修改权限
                clickAble=true;
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_manage, container, false);
        initToolbar("教师权限设置");

        setMenu();

        listView = ViewUtil.$(view, R.id.list);

        // The rows come from the bundled XML, not the server; the server reply only changes which
        // rows are ticked.
        list=parseXml();
        adapter = new CommonAdapter<HashMap>(getActivity(),list,R.layout.item_list_permission_manage) {
            @Override
            public void convert(AdapterViewHolder holder, HashMap item) {
                TextView tv=holder.getView(R.id.tv_class_name);
                tv.setText(item.get("title").toString());

                ImageView iv=holder.getView(R.id.iv_class_check);
                // Only tag "0" draws an unchecked box; any other tag value draws a checked one.
                String state=item.get("tag").toString();
                if("0".equals(state))
                    iv.setImageResource(R.drawable.list_check_box_off);
                else
                    iv.setImageResource(R.drawable.list_check_box_on);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is cast to AdapterViewHolder, so the rows must come from
                // CommonAdapter; the icon is updated directly instead of redrawing the whole list.
                ImageView iv=((AdapterViewHolder)view.getTag()).getView(R.id.iv_class_check);
                // The row map and set are changed together so that the ticked rows and the roles
                // sent on save stay in step, e.g. ticking a row with spec "a" sets its tag to "1"
                // and adds "a" to set.
                if("0".equals(list.get(position).get("tag").toString()))
                {
                    list.get(position).put("tag", "1");
                    iv.setImageResource(R.drawable.list_check_box_on);

                    //加入set
                    set.add(list.get(position).get("spec").toString());
                }else
                {
                    list.get(position).put("tag", "0");
                    iv.setImageResource(R.drawable.list_check_box_off);

                    //移除set
                    set.remove(list.get(position).get("spec").toString());
                }
            }
        });

        Intent intent=getActivity().getIntent();
        sCode=intent.getStringExtra("sCode");
        userId=intent.getStringExtra("userId");

        //获取职员权限
        HashMap<String, Object> map=new HashMap<String, Object>();
        map.put("sCode",sCode);
        map.put("userId",userId);

        // Sent after list is built, so the reply handler can mark matching rows.
        doAsyncCommnad(PermissionManageService.class, "GET_MANAGER_PERMISSION", map);

        return view;
    }

    /**
     * Walks the permission XML with a pull parser: a permissions start tag creates the list, a
     * permission start tag creates a new map, spec, title and tag start tags store their text in
     * that map, and a permission end tag appends the map to the list.
     */
    private List<HashMap> parseXml() {
        XmlResourceParser xrp = getResources().getXml(R.xml.permission);

        List<HashMap> permissionList = null;
        HashMap permissionMap = null;
        try {
            int event = xrp.getEventType(); // 事件类型
              while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // 模式是文档开始
                        break;
                    case XmlPullParser.START_TAG:
                        String tagname = xrp.getName();
                        //开始加载权限集合
                        if("permissions".equals(tagname))
                        {
                            //实例化权限集合对象
                            permissionList=new ArrayList<>();
                        }
                        //开始加载权限对象
                        else if("permission".equals(tagname))
                        {
                            //实例化权限map对象
                           permissionMap=new HashMap<>();
                        }
                        //加载权限标识
                        else if ("spec".equals(tagname)) {
                             // nextText reads the element's text and leaves the parser on its end
                             // tag, so the following next call moves on to the next element.
                             permissionMap.put("spec",xrp.nextText());
                        }
                        //加载权限名称
                        else if ("title".equals(tagname)) {
                            permissionMap.put("title",xrp.nextText());
                        }
                        //加载是否选中
                        else if ("tag".equals(tagname)) {
                            permissionMap.put("tag",xrp.nextText());
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        String name = xrp.getName();
                        if (name.equals("permission")) {
                           permissionList.add(permissionMap);
                           permissionMap=null;
                        }
                        break;
                }
                event = xrp.next(); // 进入下一个元素并触发相应事件
            }
        } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
        }
        return permissionList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.modify, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the modify item sends a request, and only while clickAble is true; the call to
        // super is made for every item.
        if (R.id.main_toolbar_modify == item.getItemId()) {
            if(clickAble) {
                //设置为不可点击
                clickAble=false;
                //修改教师权限
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("sCode",sCode);
                map.put("userId",userId);
                // The live set is passed as roles, so it carries every spec ticked at the moment
                // of saving, including any specs from the server that match no row.
                map.put("roles", set);
                doAsyncCommnad(PermissionManageService.class, "MODIFY_MANAGER_PERMISSION", map);
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
