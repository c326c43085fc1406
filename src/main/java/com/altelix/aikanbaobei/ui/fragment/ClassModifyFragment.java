/*
 * Lets the user edit an existing class by renaming it, choosing which of the school's video
 * channels it includes, or deleting it. On creation it asks for the class members and the school's
 * channel list. When the channel list succeeds it then asks for the class info, which ticks the
 * class's current channels and fills the selected-id set. Row taps keep each channel's state and
 * that set in step. The toolbar action checks the name and sends an update carrying the set.
 * Deleting needs a confirm dialog, then an empty, loaded member list, then a password whose hash
 * matches the stored one; a successful update or delete returns the class id to the calling
 * activity and finishes it.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.VideoChannel;
import com.altelix.aikanbaobei.models.response.ClassMember;
import com.altelix.aikanbaobei.models.response.ClassMemberListResponse;
import com.altelix.aikanbaobei.models.response.ClassVideoChannelListResponse;
import com.altelix.aikanbaobei.models.response.VideoChannelListResponse;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.service.ClassMemberManageService;
import com.altelix.aikanbaobei.service.ClassModifyService;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.CustomEdtDialog;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.dialog.LoadingCommitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassModifyFragment extends BaseFragment implements DeleteDialog.Dialogcallback {
    /**
     * Renders the list field; rows read each channel's state to choose the checkbox image.
     */
    CommonAdapter<VideoChannel> adapter;
    /**
     * The school's video channels; a state of "1" marks a channel as chosen for this class.
     */
    List<VideoChannel> list = new ArrayList<VideoChannel>();
    /**
     * Ids of the checked channels, sent as videoIds on update; every change to a channel's state
     * is matched here.
     */
    Set set = new HashSet();
    ListView listView;
    EditText edtTxt_class;
    TextView edtTxtDel;
    String schoolCode;
    /**
     * Blocks repeated update requests: it is cleared when CLASS_UPDATE is sent and set again only
     * if that request fails.
     */
    boolean clickAble = true;
    String cid;
    String className;
    private LoadingCommitDialog loadingDialog;
    String classId = "";
    CustomEdtDialog myDialog;
    /**
     * The class's members, filled by GET_CLASS_MEMBER; delete is allowed only when this stays
     * empty after loading.
     */
    List<ClassMember> zzclist = new ArrayList<ClassMember>();
    boolean zzclistLoaded = false;//班级成员已加载，加载前或加载失败时不能当作空班级
    private String zzcPassword;
    private String getPassWord;

    /**
     * Handles each async result by command id; every result map carries a Boolean "s" for success
     * and, where used, a message "m".
     */
    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("SCHOOL_VIDEO_CHANNEL_LIST".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                VideoChannelListResponse channelListResponse = (VideoChannelListResponse) rtnExtra.get("channelList");
                if (channelListResponse.getS()) {
                    list.addAll(channelListResponse.getVideoChannels());
                    if (list != null && list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }

                    // Class info is requested only after the channel list is in place, because its
                    // video ids are matched against this list; sent earlier, nothing would be
                    // ticked.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("cid", cid);
                    doAsyncCommnad(ClassModifyService.class, "CLASS_INFO", map);
                }

            }
        } else if ("CLASS_INFO".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                ClassVideoChannelListResponse classVideoChannelListResponse = (ClassVideoChannelListResponse) rtnExtra.get("classVideoChannelListResponse");
                if (classVideoChannelListResponse.getS()) {
                    className = classVideoChannelListResponse.getClassName();
                    edtTxt_class.setText(className);
                    // Places the cursor after the last character of the name.
                    edtTxt_class.setSelection(className.length());
                    edtTxt_class.setTextColor(getResources().getColor(R.color.black));
                    Set<String> cs = classVideoChannelListResponse.getVideoIds();
                    if (cs != null && cs.size() > 0) {
                        // Example: class ids {a, c} with channels [a, b, c] leaves a and c at
                        // state "1", b unchanged, and set = {a, c}.
                        for (String vid : cs) {
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).vid.equals(vid)) {
                                    list.get(i).state = "1";
                                    set.add(vid);
                                }
                            }
                        }
                    }
                }
                // Refreshes even when the inner response failed, so the list still shows with no
                // ticks.
                adapter.notifyDataSetChanged();
            }
        } else if ("CLASS_UPDATE".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                // On success the caller gets the new name, the id and an UPDATE flag before the
                // activity closes.
                Intent intent = new Intent();
                intent.putExtra("cname", className);
                intent.putExtra("cid", cid);
                intent.putExtra("FLAG", "UPDATE");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // Lets the user retry the update after a failure.
                clickAble = true;
            }
            // The server message is shown on both success and failure.
            showToast(rtnExtra.get("m").toString());
        } else if ("CLASS_DELETE".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                Intent intent = new Intent();
                intent.putExtra("cid", cid);
                intent.putExtra("FLAG", "DELETE");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // On failure the delete text accepts clicks again.
                edtTxtDel.setClickable(true);
            }
            showToast(rtnExtra.get("m").toString());

        } else if ("GET_CLASS_MEMBER".equals(commandId)) {
            Boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                ClassMemberListResponse classMemberListResponse = (ClassMemberListResponse) rtnExtra.get("memberList");
                // The name and toolbar title are taken from the response before its own success
                // flag is checked.
                className = classMemberListResponse.getClassName();
                initToolbar(className);
                classId = classMemberListResponse.getClassId();
                if (classMemberListResponse.getS()) {
                    zzclist.addAll(classMemberListResponse.getClassMembers());
                    // Set only on a successful response, so a failed load keeps delete blocked.
                    zzclistLoaded = true;
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    /**
     * Reads the school code and class id from the activity intent, starts the member and channel
     * requests, and wires the adapter, row toggling and delete button.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_add, container, false);
        initToolbar("修改班级");
        setMenu();
        listView = ViewUtil.$(view, R.id.list);
        edtTxt_class = ViewUtil.$(view, R.id.edtTxt_classname);
        edtTxt_class.setHint("");
        edtTxtDel = ViewUtil.$(view, R.id.tv_class_delete);
        schoolCode = getActivity().getIntent().getStringExtra("sid");
        cid = getActivity().getIntent().getStringExtra("cid");
        zzcPassword = SPUtils.getString(getActivity(),"zzcPassword");//通过SharedPreferences获得班主任或者教务处主任的密码（MD5值）。

        HashMap<String, Object> zzcMap = new HashMap<>();
        zzcMap.put("cid",cid);
        // Members are requested right away so the delete check in dialogdo has data to test.
        doAsyncCommnad(ClassMemberManageService.class, "GET_CLASS_MEMBER", zzcMap);

        // Sets the checkbox image from state on every bind, so a reused row never keeps another
        // channel's tick.
        adapter = new CommonAdapter<VideoChannel>(getActivity(), list, R.layout.item_list_class_add) {
            @Override
            public void convert(AdapterViewHolder holder, VideoChannel item) {
                ImageView iv = holder.getView(R.id.iv_class_check);
                iv.setImageResource(R.drawable.list_check_box2_off);
                TextView tv = holder.getView(R.id.tv_class_name);
                tv.setText(item.vname);
                if ("1".equals(item.state)) {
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
                // Updates the tapped row's image directly rather than refreshing the adapter;
                // state and set change together so an update sends exactly the ticked ids.
                AdapterViewHolder holder = (AdapterViewHolder) view.getTag();
                ImageView imageView = holder.getView(R.id.iv_class_check);
                if ("1".equals(list.get(position).state)) {
                    list.get(position).state = "0";
                    imageView.setImageResource(R.drawable.list_check_box2_off);
                    set.remove(list.get(position).vid);
                } else {
                    list.get(position).state = "1";
                    imageView.setImageResource(R.drawable.list_check_box2_on);
                    set.add(list.get(position).vid);
                }
            }
        });

        // Built here but sent only after the listeners are attached.
        HashMap<String, Object> map = new HashMap<>();
        map.put("scode", schoolCode);
        edtTxtDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming this dialog calls back into dialogdo on this fragment.
                final DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(ClassModifyFragment.this);
                deleteDialog.setTitle("  是否确认删除？");
                deleteDialog.show();

            }
        });
        // Its success handler goes on to request CLASS_INFO.
        doAsyncCommnad(ClassManageService.class, "SCHOOL_VIDEO_CHANNEL_LIST", map);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.modify, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Checks the trimmed name in order: blank, longer than six characters, then whether a request
     * is already pending. For example, "Class 1A2" has length 9 and only shows the invalid-name
     * toast. A valid name is sent Base64-encoded with the current set, which may be empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_toolbar_modify) {
            className = edtTxt_class.getText().toString().trim();
            if (StringUtil.isBlank(className)) {
                showToast(getString(R.string.error_field_required_classname));
            } else if (className.length() > 6) {
                showToast(getString(R.string.error_valid_classname));
            } else if (clickAble) {
                clickAble = false;
                HashMap<String, Object> map = new HashMap<>();
                map.put("cid", cid);
                map.put("sName", Base64.encodeFromDefaultString(className));
                map.put("videoIds", set);
                doAsyncCommnad(ClassModifyService.class, "CLASS_UPDATE", map);
            }

        }

        // Every item, including the handled one, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after the delete confirmation. The password step opens only when members loaded and
     * none exist; an unloaded or non-empty list shows the clear-members toast instead.
     */
    @Override
    public void dialogdo() {

        if (zzclistLoaded && zzclist.size() == 0) {

            myDialog = new CustomEdtDialog(getActivity());
            myDialog.setDialogCallback(new CustomEdtDialog.Dialogcallback() {
                @Override
                public void dialogdo(String password) {
                    getPassWord = password;//获取输入的密码
                    if (MD5Utils.hashKeyForDisk(getPassWord).equals(zzcPassword))//判断密码是否相同，相同，删除班级
                    {
                        // The delete request carries both the class id and the school code.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("cid", cid);
                        map.put("scode", schoolCode);

                        doAsyncCommnad(ClassModifyService.class, "CLASS_DELETE", map);
                    } else {
                        Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();//提醒用户输入密码错误
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//切换软键盘的显示状态

                    }


                }
            });
            myDialog.setTitle("请输入您的密码进行确认！");
            myDialog.setHint("请输入您的密码！");
            myDialog.show();
        } else {
            Toast.makeText(getActivity(), "请清空班级中的宝贝后，再执行此操作！", Toast.LENGTH_SHORT).show();
        }

    }
}
