/*
 * Lets the user choose who a new post goes to, as user types and classes, and then publishes it.
 * onCreateView reads the post fields and file list from the intent and requests the school's
 * classes. Taps on the checkboxes keep typeSet, classSet and the "all" flags in step with the
 * icons. Commit checks that both sets are non-empty and uploads the files. The upload reply sends
 * SCHOOL_MOMENT_ADD with the joined ids, and a successful add is broadcast locally as
 * "data.broadcast.notice.add" before the activity finishes. clickAble blocks a second submit while
 * a request is in flight.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Classes;
import com.altelix.aikanbaobei.models.response.ClassListResponse;
import com.altelix.aikanbaobei.service.ClassManageService;
import com.altelix.aikanbaobei.service.SchoolMomentService;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SchoolNoticeAddChoiceFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    View view;
    ImageView ivTeacher, ivParent, ivClass, ivType;
    LinearLayout llTeacher, llParent, llClass, llType;
    ListView listView;
    CommonAdapter<Classes> adapter;
    List<Classes> list = new ArrayList<>();
    /**
     * Filled from the intent in onCreateView; fileIds is replaced by the upload reply before the
     * add request is built.
     */
    String schoolCode = "", sName = "", title = "", content = "", fileIds = "", from = "";
    List<String> fileList = new ArrayList<>();
    /**
     * typeSet holds "1" for teacher and "2" for parent; classSet holds the cid of each chosen
     * class. Both are joined into comma-separated strings for the add request.
     */
    Set typeSet = new HashSet(), classSet = new HashSet();
    /**
     * typeAll is true when both types are chosen, and classAll is true when every loaded class is
     * checked; each one drives its "all" icon.
     */
    boolean typeAll = false, typeTeacher = false, typeParent = false, classAll = false;
    ProgressBar proBar;
    /**
     * Cleared when commit starts, and set back to true by validation failures and failed replies
     * so the user can try again.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {

        if ("GET_CLASS_LIST".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                ClassListResponse classListResponse = (ClassListResponse) rtnExtra.get("classList");
                if (classListResponse.getS()) {
                    // Appends to the list rather than replacing it; the list starts empty and is
                    // requested once.
                    list.addAll(classListResponse.getClassList());
                    if (list != null && list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    if (proBar.getVisibility() == View.VISIBLE){
                        proBar.setVisibility(View.GONE);
                    }
                }
            } else {

                showToast(rtnExtra.get("m").toString());

            }
        } else if ("UPLOAD_FILE_SCHOOL_MOMENT".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                // "d" carries the ids of the uploaded files, which are sent as fileIds in the add
                // request.
                fileIds = rtnExtra.get("d").toString();
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("title", title);
                hashMap.put("content", content);
                hashMap.put("sCode", schoolCode);
                hashMap.put("sName", sName);
                hashMap.put("fileIds", fileIds);
                hashMap.put("from", from);
                // Set.toString gives a form like "[1, 2]"; removing the brackets and spaces leaves
                // "1,2". The order follows HashSet iteration, not the tap order.
                hashMap.put("roleType", typeSet.toString().replace("[", "").replace("]", "").replace(" ", ""));
                hashMap.put("classIds", classSet.toString().replace("[", "").replace("]", "").replace(" ", ""));
                doAsyncCommnad(SchoolMomentService.class, "SCHOOL_MOMENT_ADD", hashMap);

            } else {

                // Failed upload: re-enable commit, hide the progress bar and show the server
                // message "m".
                clickAble = true;
                if (proBar.getVisibility() == View.VISIBLE){
                    proBar.setVisibility(View.GONE);
                }
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("SCHOOL_MOMENT_ADD".equals(commandId)){

            if ((Boolean) rtnExtra.get("s")) {

                // On success the new post's tid ("ID") and creation date ("CDATE") are broadcast
                // with the post fields, then the activity closes.
                Intent intent = new Intent("data.broadcast.notice.add");
                intent.putExtra("tid", rtnExtra.get("ID").toString());
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("fileIds", fileIds);
                intent.putExtra("cdate", rtnExtra.get("CDATE").toString());
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                getActivity().finish();
            } else {
                clickAble = true;
                showToast(rtnExtra.get("m").toString());
            }
            // Hidden after either outcome of the add request.
            if (proBar.getVisibility() == View.VISIBLE){
                proBar.setVisibility(View.GONE);
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_school_notice_choice, container, false);
        initToolbar("发布选项");

        setMenu();

        Intent intent = getActivity().getIntent();
        schoolCode = intent.getStringExtra("sCode");
        sName = intent.getStringExtra("sName");
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        // The file paths arrive as a Serializable extra and are cast unchecked to a list of
        // strings.
        fileList = (List<String>) intent.getSerializableExtra("list");
        from = intent.getStringExtra("from");

        initView();

        // A row's check icon follows item.checked, so the selection state lives in the Classes
        // objects and survives view recycling.
        adapter = new CommonAdapter<Classes>(getActivity(), list, R.layout.item_list_school_notice_choice) {
            @Override
            public void convert( AdapterViewHolder holder, Classes item) {

                TextView tv = holder.getView(R.id.tv_class_name);
                tv.setText(item.cname);
                ImageView iv = holder.getView(R.id.iv_class_check);
                if (item.checked){
                    iv.setImageResource(R.drawable.list_check_box_on);
                } else {
                    iv.setImageResource(R.drawable.list_check_box_off);
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        llType.setOnClickListener(this);
        llTeacher.setOnClickListener(this);
        llParent.setOnClickListener(this);
        llClass.setOnClickListener(this);

        // Requested after the adapter exists because the reply calls adapter.notifyDataSetChanged.
        HashMap<String, Object> map = new HashMap<>();
        map.put("sCode", schoolCode);
        doAsyncCommnad(ClassManageService.class, "GET_CLASS_LIST", map);

        return  view;
    }

    private void initView(){

        ivType = ViewUtil.$(view, R.id.iv_type);
        ivTeacher = ViewUtil.$(view, R.id.iv_teacher_check);
        ivParent = ViewUtil.$(view, R.id.iv_parent_check);
        ivClass = ViewUtil.$(view, R.id.iv_class);
        llType = ViewUtil.$(view, R.id.ll_type);
        llTeacher = ViewUtil.$(view, R.id.ll_teacher);
        llParent = ViewUtil.$(view, R.id.ll_parent);
        llClass = ViewUtil.$(view, R.id.ll_class);
        listView = ViewUtil.$(view, R.id.list);
        proBar = ViewUtil.$(view, R.id.proBar);
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.ll_type:

                // The "all types" row toggles both types together and fills or empties typeSet to
                // match.
                if (typeAll){
                    ivTeacher.setImageResource(R.drawable.list_check_box_off);
                    ivParent.setImageResource(R.drawable.list_check_box_off);
                    ivType.setImageResource(R.drawable.list_check_box_off);
                    typeTeacher = false;
                    typeParent = false;
                    typeAll = false;
                    typeSet.clear();
                }else {
                    ivTeacher.setImageResource(R.drawable.list_check_box_on);
                    ivParent.setImageResource(R.drawable.list_check_box_on);
                    ivType.setImageResource(R.drawable.list_check_box_on);
                    typeTeacher = true;
                    typeParent = true;
                    typeAll = true;
                    typeSet.add("1");
                    typeSet.add("2");
                }
                break;

            case R.id.ll_teacher:

                // Unchecking one type also clears typeAll, so the "all" icon never stays on with
                // only one type chosen.
                if (typeTeacher){
                    ivTeacher.setImageResource(R.drawable.list_check_box_off);
                    typeTeacher = false;
                    typeSet.remove("1");
                    if (typeAll) {
                        typeAll = false;
                        ivType.setImageResource(R.drawable.list_check_box_off);
                    }
                } else {
                    ivTeacher.setImageResource(R.drawable.list_check_box_on);
                    typeTeacher = true;
                    typeSet.add("1");
                    // A size of two means both "1" and "2" are in the set. For example, choosing
                    // parent and then teacher gives {"2","1"}, which turns typeAll on.
                    if (typeSet.size() == 2) {
                        typeAll = true;
                        ivType.setImageResource(R.drawable.list_check_box_on);
                    }
                }
                break;

            case R.id.ll_parent:

                if (typeParent){
                    ivParent.setImageResource(R.drawable.list_check_box_off);
                    typeParent = false;
                    typeSet.remove("2");
                    if (typeAll) {
                        typeAll = false;
                        ivType.setImageResource(R.drawable.list_check_box_off);
                    }

                } else {
                    ivParent.setImageResource(R.drawable.list_check_box_on);
                    typeParent = true;
                    typeSet.add("2");
                    if (typeSet.size() == 2) {
                        typeAll = true;
                        ivType.setImageResource(R.drawable.list_check_box_on);
                    }

                }
                break;

            case R.id.ll_class:

                // Selects or clears every loaded class, then redraws the rows so their icons
                // follow the new checked values.
                if (classAll){
                    ivClass.setImageResource(R.drawable.list_check_box_off);
                    classAll = false;
                    classSet.clear();
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).checked = false;
                    }
                } else {
                    ivClass.setImageResource(R.drawable.list_check_box_on);
                    classAll = true;
                    for (int i = 0; i < list.size(); i++) {
                        // Adding every cid is harmless when some are already present, because
                        // duplicates collapse in the set.
                        classSet.add(list.get(i).cid);
                        list.get(i).checked = true;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Toggles one class and updates that row's icon directly through the holder stored in the
     * view's tag, without notifying the adapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Classes c = list.get(position);
        ImageView iv = ((AdapterViewHolder)view.getTag()).getView(R.id.iv_class_check);
        if (c.checked){
            iv.setImageResource(R.drawable.list_check_box_off);
            list.get(position).checked = false;
            classSet.remove(c.cid);
            if (classAll) {
                classAll = false;
                ivClass.setImageResource(R.drawable.list_check_box_off);
            }
        } else {
            iv.setImageResource(R.drawable.list_check_box_on);
            list.get(position).checked = true;
            classSet.add(c.cid);
            // With 3 classes loaded, checking the third one makes classSet size 3, which equals
            // list.size(), so classAll turns on.
            if (classSet.size() == list.size()) {
                classAll = true;
                ivClass.setImageResource(R.drawable.list_check_box_on);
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

        // Only acts while clickAble is true; clearing it first makes taps ignored until a reply or
        // a validation failure restores it.
        if (R.id.main_toolbar_commit == item.getItemId() && clickAble){

            clickAble = false;
            // User type is checked before class, so a commit with neither chosen only reports the
            // missing type.
            if (typeSet.size() > 0){
                if (classSet.size() > 0){

                    if (proBar.getVisibility() == View.GONE){
                        proBar.setVisibility(View.VISIBLE);
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("list", fileList);
                    doAsyncCommnad(SchoolMomentService.class, "UPLOAD_FILE_SCHOOL_MOMENT", map);
                } else {
                    showToast("请选择班级");
                    clickAble = true;
                }
            } else {

                showToast("请选择用户类型");
                clickAble = true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

}
