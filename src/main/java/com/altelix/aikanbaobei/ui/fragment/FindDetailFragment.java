/*
 * Shows one school's name and star rating and offers four actions: watch video, read the
 * introduction, call, and apply. All inputs come from the newInstance arguments read in onCreate.
 * Apply opens a custom dialog with two paths. The child path asks ApplySchoolService for the
 * user's children and then, in onExcutedCommand, opens a child picker whose choice sends the apply
 * command with a studentId. The teacher path sends the apply command directly with only the school
 * code.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.util.Log;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Child;
import com.altelix.aikanbaobei.service.ApplySchoolService;
import com.altelix.aikanbaobei.ui.activity.MonitorActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolIntroduceActivity;
import com.altelix.aikanbaobei.util.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindDetailFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Used both as the command ids sent to ApplySchoolService and, compared case-insensitively, to
     * recognise their replies.
     */
    public static final String COMMANDID_GET_CHILDREN = "getChildren";
    public static final String COMMANDID_APPLY = "apply";
    private static final String ARG_SCHOOL = "school";
    private static final String ARG_SCHOOL_NAME = "schoolName";
    private static final String ARG_SCHOOL_CODE = "schoolCode";
    private static final String ARG_SCHOOL_TEL = "schoolTel";
    /**
     * Argument keys for the star count and the binding state, stored as ints.
     */
    private static final String ARG_SCHOOL_STAR = "starF";
    private static final String ARG_SCHOOL_STATE = "stateF";

    private String schoolName;
    private String schoolCode;
    private String schoolTel;
    /**
     * 0 hides the rating bar; any other value n shows a bar with n + 2 stars.
     */
    private int  star = 0;
    private int  state = 0;//0未绑定，1绑定

    public FindDetailFragment() {
    }

    /**
     * starF and stateF are parsed with Integer.valueOf, so they must be decimal integer strings;
     * null or non-numeric text throws NumberFormatException.
     */
    public static FindDetailFragment newInstance(String schoolName,String schoolCode,String schoolTel,String starF,String stateF) {
        FindDetailFragment fragment = new FindDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SCHOOL_NAME, schoolName);
        args.putString(ARG_SCHOOL_CODE, schoolCode);
        args.putString(ARG_SCHOOL_TEL, schoolTel);
        args.putInt(ARG_SCHOOL_STAR, Integer.valueOf(starF));
        args.putInt(ARG_SCHOOL_STATE, Integer.valueOf(stateF));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings, a hidden rating bar, and
        // a video button that only shows the not-bound toast.
        if (getArguments() != null) {
            schoolName = getArguments().getString(ARG_SCHOOL_NAME);
            schoolCode = getArguments().getString(ARG_SCHOOL_CODE);
            schoolTel = getArguments().getString(ARG_SCHOOL_TEL);
            star = getArguments().getInt(ARG_SCHOOL_STAR);
            state = getArguments().getInt(ARG_SCHOOL_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_detail, container, false);
        initToolbar("找园");
        TextView name = (TextView)view.findViewById(R.id.name);
        name.setText(schoolName);
        RatingBar starBar = (RatingBar)view.findViewById(R.id.star);
        // For example, star 3 gives a bar of 5 stars; setNumStars sets how many stars are drawn,
        // not the rating.
        if(star == 0){
            starBar.setVisibility(View.GONE);
        }else{
            starBar.setNumStars(star + 2);
        }
        // All four buttons share this fragment's onClick, which dispatches on the view id.
        view.findViewById(R.id.btn_video).setOnClickListener(this);
        view.findViewById(R.id.btn_description).setOnClickListener(this);
        view.findViewById(R.id.btn_contact).setOnClickListener(this);
        view.findViewById(R.id.btn_apply).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_video:
                // State 0 shows a toast, and state 1 opens MonitorActivity with action
                // qryOpenVideoInfo and the school code; any other state does nothing.
                if(state == 0){
                    //提示用户其还没绑定视频设备
                    Toast.makeText(getActivity(),"尚未绑定视频设备",Toast.LENGTH_SHORT).show();
                }else if(state == 1) {
                    Intent preIntent = new Intent(getActivity(), MonitorActivity.class);
                    preIntent.setAction("qryOpenVideoInfo");
                    preIntent.putExtra("schoolCode",schoolCode);
                    startActivity(preIntent);
                }
                break;

            case R.id.btn_description:
                SchoolIntroduceActivity.start(getActivity(),schoolName, schoolCode,false);
                break;

            case R.id.btn_contact:
                // A null or empty number shows a toast instead of calling PhoneUtils.
                if (TextUtils.isEmpty(schoolTel)) {
                    Toast.makeText(getActivity(),"暂无联系电话",Toast.LENGTH_SHORT).show();
                } else {
                    PhoneUtils.call(getActivity(), schoolTel);
                }
                break;

            case R.id.btn_apply:
                showApplyDialog();
                break;
        }
    }

    /**
     * 显示申请相关提示对话框
     */
    private void showApplyDialog() {
        // setContentView comes after show() because AlertDialog builds its own content when first
        // shown, which would replace a layout set earlier; the findViewById calls below also need
        // that content in place.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_apply);

        //孩子的头像被点击时的回调
        dialog.getWindow().findViewById(R.id.layout_popup_baby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The child path asks the server for this user's children; the reply arrives in
                // onExcutedCommand under COMMANDID_GET_CHILDREN.
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("schoolCode", schoolCode);
                doAsyncCommnad(ApplySchoolService.class, COMMANDID_GET_CHILDREN, param);
            }
        });

        //老师的头像被点击时的回调
        dialog.getWindow().findViewById(R.id.layout_popup_teacher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The teacher path applies at once, sending only schoolCode and no studentId.
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("schoolCode", schoolCode);
                doAsyncCommnad(ApplySchoolService.class, COMMANDID_APPLY, param);
            }
        });

        // Backing out of the dialog only closes it and sends nothing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 功能描述:  获取孩子名称数组 用于对话框显示
     * @param childList
     */
    private String[] getChildrenName(ArrayList<Child> childList){
        // Names keep childList's order, so the index the picker reports maps straight back to the
        // same Child.
        List<String> list = new ArrayList<String>();
        for (Child c : childList) {
            list.add(c.childName);
        }
        return list.toArray( new String[list.size()]);
    }



    /**
     * 弹出选择孩子对话框
     *
     * @param childList
     */
    private void showChildDialog(final ArrayList<Child> childList) {
        // The tapped index "which" selects the child whose childId is sent as studentId with the
        // apply command.
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("送宝宝入园").setItems(getChildrenName(childList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("schoolCode", schoolCode);
                param.put("studentId", childList.get(which).childId);
                doAsyncCommnad(ApplySchoolService.class, COMMANDID_APPLY, param);

            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        Log.e("FindDetailFragment","onExcutedCommand");
        // "s" and "f" are read through toString() and parseBoolean, so a Boolean or the string
        // "true" both work, and a missing key counts as false.
        if (COMMANDID_GET_CHILDREN.equalsIgnoreCase(commandId)){
            boolean s = false;
            if (rtnExtra.get("s") != null) {
                s = Boolean.parseBoolean(rtnExtra.get("s").toString());
            }
            if (s) {
                boolean f = false;
                if (rtnExtra.get("f") != null) {
                    f = Boolean.parseBoolean(rtnExtra.get("f").toString());
                }
                // Only when both s and f are true is "d" read as the child list for the picker;
                // otherwise the message, if any, is shown.
                if (f) {
                    ArrayList<Child> list = (ArrayList<Child>)rtnExtra.get("d");
                    showChildDialog(list);
                }else{
                    if (rtnExtra.get("m") != null) {
                        Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (rtnExtra.get("m") != null) {
                    Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (COMMANDID_APPLY.equalsIgnoreCase(commandId)){
            // An apply reply only shows its message, whether it succeeded or failed.
            boolean s = false;
            if (rtnExtra.get("s") != null) {
                s = Boolean.parseBoolean(rtnExtra.get("s").toString());
            }
            if (s) {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }else{
                if (rtnExtra.get("m") != null) {
                    Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
