/*
 * Shows the details of one school member and lets managers change that member's class or role,
 * open permission settings, or remove the member. onCreateView reads intent extras into fields,
 * builds the shared request map, wires the click handlers and, by type, sends GET_CHILD_INFO or
 * GET_TEACHER_INFO through ClassMemberService. onExcutedCommand gets each result by command id and
 * fills the views or hands a result back to the caller. Removal takes two steps: DeleteDialog
 * calls back dialogdo, which asks for a password and sends DELETE_SCHOOL_MEMBER only when its
 * MD5Utils hash matches the stored value.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.Classes;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.ClassMemberService;
import com.altelix.aikanbaobei.ui.activity.PermissionManageActivity;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.CustomEdtDialog;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.dialog.LoadingCommitDialog;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 成员详细信息
 */
public class ClassMemberFragment extends BaseFragment implements DeleteDialog.Dialogcallback {
    CircleImage ciPhoto;
    TextView tvName;
    RelativeLayout rlInterest;
    TextView tvSex, tvBirthday, tvJoin, tvInterest, tvClass, tvRole;
    ListView listView;
    /**
     * Filled from intent extras in onCreateView; classId falls back to sid when blank, and
     * roleName is set only by the teacher-info or role-change results.
     */
    String sid, name, logoId, className, classId, type, userId, menuRole, roleName;
    CommonAdapter<HashMap> adapter;
    /**
     * Request parameters shared by the info load and the delete request; classId is rewritten
     * after a class change so a later delete carries the new class.
     */
    HashMap map = new HashMap();
    /**
     * Rows for the phone list; each row needs "TEXT" and "MOBILE" keys because convert calls
     * toString on both.
     */
    List<HashMap> list = new ArrayList<>();
    RelativeLayout rlRole;
    TextView tvDivider, tvDividerBottom;
    TextView tvRemove, tvPermission;
    private String getPassWord;
    /**
     * Stored password hash read through SPUtils in onCreateView and compared with the hashed input
     * in dialogdo.
     */
    private String zzcPassword;
    CustomEdtDialog myDialog;

    /**
     * 加载对话框
     */
    private LoadingCommitDialog loadingDialog;
    LinearLayout llPermission, llRemove;

    /**
     * Replaced by the intent extra in onCreateView and may become null; then getClassName uses the
     * intent's className and the class picker does nothing.
     */
    List<Classes> classList = new ArrayList<>();
    /**
     * When true, a class change is not reported back to the caller through setResult.
     */
    boolean searchFlag = false;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("GET_CHILD_INFO".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // Parent rows are appended to the phone list as they are, so each must already
                // hold "TEXT" and "MOBILE".
                List<HashMap> ll = (List<HashMap>) rtnExtra.get("parentList");
                tvSex.setText(rtnExtra.get("SEX").toString());
                tvBirthday.setText(rtnExtra.get("BIRTHDAY").toString());
                tvJoin.setText(rtnExtra.get("CREATE_TIME").toString());
                rlInterest.setVisibility(View.VISIBLE);
                classId = rtnExtra.get("CLASSID").toString();
                // A blank CLASSID falls back to the school code; if no class in classList has that
                // id, getClassName returns "" and the label becomes 未分班.
                if (StringUtil.isBlank(classId)) {
                    classId = sid;
                }
                className = getClassName(classId);
                if (StringUtil.isBlank(className)) {
                    className = "未分班";
                }
                tvClass.setText(className);
                tvInterest.setText(rtnExtra.get("INTEREST").toString());
                // The divider and new rows appear only for a non-empty parent list.
                if (ll != null && ll.size() > 0) {
                    tvDivider.setVisibility(View.VISIBLE);
                    list.addAll(ll);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("GET_TEACHER_INFO".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // A teacher's own mobile becomes the single phone row, labelled 电话.
                HashMap lm = new HashMap();
                lm.put("TEXT", "电话");
                lm.put("MOBILE", rtnExtra.get("MOBILE").toString());
                list.add(lm);
                tvDivider.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                tvSex.setText(rtnExtra.get("SEX").toString());
                tvBirthday.setText(rtnExtra.get("BIRTHDAY").toString());
                tvJoin.setText(rtnExtra.get("CREATE_TIME").toString());
                classId = rtnExtra.get("CLASSID").toString();
                if (StringUtil.isBlank(classId)) {
                    classId = sid;
                }
                className = getClassName(classId);
                if (StringUtil.isBlank(className)) {
                    className = "未分班";
                }
                tvClass.setText(className);

                roleName = rtnExtra.get("ROLETEXT").toString();
                tvRole.setText(roleName);
                // A CJZ viewer gets remove, can edit class and role (blue, clickable), and gets
                // permissions unless the member's ROLECODE is YZ.
                if ("CJZ".equals(menuRole)) {
                    tvDividerBottom.setVisibility(View.VISIBLE);
                    if (!"YZ".equals(rtnExtra.get("ROLECODE").toString())) {
                        llPermission.setVisibility(View.VISIBLE);
                    }
                    llRemove.setVisibility(View.VISIBLE);
                    tvClass.setTextColor(getResources().getColor(R.color.text_normal_blue));
                    tvClass.setClickable(true);
                    tvRole.setTextColor(getResources().getColor(R.color.text_normal_blue));
                    tvRole.setClickable(true);
                }
                // A YZ viewer can always move the member's class, but gets permissions and remove
                // only for a JS member.
                if ("YZ".equals(menuRole)) {
                    tvClass.setTextColor(getResources().getColor(R.color.text_normal_blue));
                    tvClass.setClickable(true);
                    if ("JS".equals(rtnExtra.get("ROLECODE").toString())) {
                        llPermission.setVisibility(View.VISIBLE);
                        llRemove.setVisibility(View.VISIBLE);
                    }
                }
                // Hides the bottom divider unless one of the two branches above showed action
                // rows; for example a YZ viewer looking at a YZ member sees none.
                if (!"CJZ".equals(menuRole) && !("YZ".equals(menuRole) && "JS".equals(rtnExtra.get("ROLECODE").toString()))) {
                    tvDividerBottom.setVisibility(View.GONE);
                }
            }
        } else if ("DELETE_SCHOOL_MEMBER".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                // The caller gets the userId with an empty classId, which
                // ClassMemberManageFragment uses to drop that row before this screen closes.
                Intent intent = new Intent();
                intent.putExtra("userId", userId);
                intent.putExtra("classId", "");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                // Makes the remove button clickable again after a failed delete.
                tvRemove.setClickable(true);
            }
            // The server message is shown for both success and failure.
            showToast(rtnExtra.get("m").toString());
        } else if ("MODIFY_MEMBER_CLASS".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                tvClass.setText(rtnExtra.get("className").toString());
                classId = rtnExtra.get("classId").toString();
                // Keeps the shared map in step so a later delete sends the member's new class.
                map.put("classId", classId);
                // The caller's onActivityResult removes the row with this userId, since the member
                // has left the listed class.
                if (!searchFlag) {
                    Intent intent = new Intent();
                    intent.putExtra("classId", classId);
                    intent.putExtra("userId", rtnExtra.get("userId").toString());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
            } else {
                showToast(rtnExtra.get("m").toString());

            }
        } else if ("MODIFY_MEMBER_ROLE".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                String r = rtnExtra.get("role").toString();
                // Mirrors the teacher-info rule: a member who becomes YZ loses the permission
                // entry, and any other role shows it.
                if ("YZ".equals(r)) {
                    if (llPermission.getVisibility() == View.VISIBLE) {
                        llPermission.setVisibility(View.GONE);
                    }
                } else {
                    if (llPermission.getVisibility() == View.GONE) {
                        llPermission.setVisibility(View.VISIBLE);
                    }
                }
                roleName = rtnExtra.get("rn").toString();
                tvRole.setText(roleName);
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_class_member, container, false);
        initToolbar("人员详细信息");
        ciPhoto = ViewUtil.$(view, R.id.ci_photo);
        tvName = ViewUtil.$(view, R.id.tv_name);
        tvSex = ViewUtil.$(view, R.id.tv_sex);
        tvBirthday = ViewUtil.$(view, R.id.tv_birthday);
        tvJoin = ViewUtil.$(view, R.id.tv_join_date);
        tvInterest = ViewUtil.$(view, R.id.tv_interest);
        tvClass = ViewUtil.$(view, R.id.tv_class);
        listView = ViewUtil.$(view, R.id.list);
        tvRole = ViewUtil.$(view, R.id.tv_role);
        rlRole = ViewUtil.$(view, R.id.rl_role);
        rlInterest = ViewUtil.$(view, R.id.rl_interest);
        tvDivider = ViewUtil.$(view, R.id.tv_divider);
        tvDividerBottom = ViewUtil.$(view, R.id.tv_divider_bottom);
        sid = getActivity().getIntent().getStringExtra("sid");
        name = getActivity().getIntent().getStringExtra("name");
        type = getActivity().getIntent().getStringExtra("type");
        userId = getActivity().getIntent().getStringExtra("userId");
        menuRole = getActivity().getIntent().getStringExtra("menuRole");
        // For example, an empty cid with sid "S1" makes classId "S1", which also makes the
        // className extra shown below.
        classId = getActivity().getIntent().getStringExtra("cid");
        if (StringUtil.isBlank(classId)) {
            classId = sid;
        }
        logoId = getActivity().getIntent().getStringExtra("logoId");
        classList = (List<Classes>) getActivity().getIntent().getSerializableExtra("classList");
        searchFlag = getActivity().getIntent().getBooleanExtra("search", false);
        // With no logoId the default face depends on type ("1" gets the teacher face); otherwise
        // the small image URL is formatted with the logoId.
        if (StringUtil.isBlank(logoId)) {
            if ("1".equals(type)) {
                ciPhoto.setImageResource(R.drawable.face_teacher);
            } else {
                ciPhoto.setImageResource(R.drawable.face_student);
            }
        } else {
            ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, logoId));
        }
        tvName.setText(name);
        if (!StringUtil.isBlank(classId)) {
            tvClass.setText(getActivity().getIntent().getStringExtra("className"));
        }
        map.put("userId", userId);
        map.put("classId", classId);
        map.put("sCode", sid);
        map.put("type", type);
        tvRemove = ViewUtil.$(view, R.id.tv_remove_member);
        tvPermission = ViewUtil.$(view, R.id.tv_permission_set);
        llPermission = ViewUtil.$(view, R.id.ll_permission);
        llRemove = ViewUtil.$(view, R.id.ll_remove);
        // The hash is read once here, so a later change to the stored value is not seen until the
        // view is created again.
        zzcPassword = SPUtils.getString(getActivity(), "zzcPassword");
        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First confirmation; confirming it calls this fragment's dialogdo through
                // DeleteDialog.Dialogcallback.
                DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(ClassMemberFragment.this);
                deleteDialog.setTitle("  此用户有关学校的数据将被删除，是否确认移除？");
                deleteDialog.show();
            }
        });

        tvPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PermissionManageActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("sCode", sid);
                startActivity(intent);
            }
        });

        tvClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen index maps directly into classList because getClassNames lists the
                // names in the same order.
                if (classList != null && classList.size() > 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("选择班级")
                            .setItems(getClassNames(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String ccid = classList.get(which).cid;
                                    // Choosing the current class sends no request.
                                    if (!ccid.equals(classId)) {
                                        HashMap<String, Object> m = new HashMap<>();
                                        m.put("sCode", sid);
                                        m.put("classId", ccid);
                                        m.put("userId", userId);
                                        m.put("className", classList.get(which).cname);
                                        doAsyncCommnad(ClassMemberService.class, "MODIFY_MEMBER_CLASS", m);
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        tvRole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen label decides the code sent: 教师 maps to JS and any other choice to
                // YZ.
                final String[] rs = {"园长", "教师"};
                new AlertDialog.Builder(getActivity())
                        .setTitle("选择职务")
                        .setItems(rs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String rn = rs[which];
                                // roleName is set by the GET_TEACHER_INFO result, the only place
                                // that makes tvRole clickable, so it is filled before this dialog
                                // can open.
                                if (!roleName.equals(rn)) {
                                    HashMap<String, Object> m = new HashMap<>();
                                    m.put("userId", userId);
                                    m.put("sCode", sid);
                                    m.put("role", "教师".equals(rn) ? "JS" : "YZ");
                                    m.put("rn", rn);
                                    doAsyncCommnad(ClassMemberService.class, "MODIFY_MEMBER_ROLE", m);
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
        // setOnClickListener makes a view clickable, so both are switched off again here and
        // enabled only by the role checks below or in the teacher-info result.
        tvClass.setClickable(false);
        tvRole.setClickable(false);
        // Type "2" loads child info and type "1" loads teacher info; any other type sends no
        // request.
        if ("2".equals(type)) {
            rlInterest.setVisibility(View.VISIBLE);
            // For a child, CJZ and YZ viewers can remove the member and move their class; other
            // viewers lose the bottom divider.
            if ("CJZ".equals(menuRole) || "YZ".equals(menuRole)) {
                llRemove.setVisibility(View.VISIBLE);
                tvClass.setTextColor(getResources().getColor(R.color.text_normal_blue));
                tvClass.setClickable(true);
            } else {
                tvDividerBottom.setVisibility(View.GONE);
            }
            doAsyncCommnad(ClassMemberService.class, "GET_CHILD_INFO", map);
        } else if ("1".equals(type)) {
            rlRole.setVisibility(View.VISIBLE);
            doAsyncCommnad(ClassMemberService.class, "GET_TEACHER_INFO", map);
        }
        // Each row shows the label on the left and the number on the right; tapping the number
        // starts ACTION_CALL with a tel: URI.
        adapter = new CommonAdapter<HashMap>(getActivity(), list, R.layout.item_list_class_member_phone) {
            @Override
            public void convert(AdapterViewHolder holder, final HashMap item) {
                TextView tvLeft = holder.getView(R.id.item_left);
                tvLeft.setText(item.get("TEXT").toString());
                TextView tvRight = holder.getView(R.id.item_right);
                final String tel = item.get("MOBILE").toString();
                tvRight.setText(tel);
                tvRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent call = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:" + tel));
                        startActivity(call);
                    }
                });
            }
        };
        listView.setAdapter(adapter);
        // Returning true consumes the touches that reach the list's own handler, so its default
        // touch handling is skipped.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        return view;
    }

    /**
     * Builds the picker labels in classList order; it expects classList to be non-null, which the
     * click handler checks first.
     */
    private String[] getClassNames() {
        List<String> list = new ArrayList<>();
        for (Classes c : classList) {
            list.add(c.cname);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * 对话框添加监听事件
     */
    @Override
    public void dialogdo() {
        // Second confirmation: the entered password is hashed and compared before the delete is
        // sent with the shared map.
        myDialog = new CustomEdtDialog(getActivity());
        myDialog.setDialogCallback(new CustomEdtDialog.Dialogcallback() {
            @Override
            public void dialogdo(String string) {
                getPassWord = string;
                if (MD5Utils.hashKeyForDisk(getPassWord).equals(zzcPassword)) {
                    doAsyncCommnad(ClassMemberService.class, "DELETE_SCHOOL_MEMBER", map);
                } else {
                    Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();
                    InputMethodManager inputMethod = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After a wrong password this toggles the soft keyboard and leaves the dialog
                    // to the user.
                    inputMethod.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        myDialog.setTitle("此用户有关学校的数据将被删除，请输入您的密码进行再次确认！");
        myDialog.setHint("请输入您的密码！");
        myDialog.show();
    }

    /**
     * Returns the first cname whose cid equals classId, or "" when none matches (callers then show
     * 未分班); a null classList returns the intent's className instead.
     */
    private String getClassName(String classId) {
        String cname = "";
        if (classList == null) {
            return getActivity().getIntent().getStringExtra("className");
        }
        for (int i = 0; i < classList.size(); i++) {
            Classes c = classList.get(i);
            if (classId.equals(c.cid)) {
                cname = c.cname;
                break;
            }
        }
        return cname;
    }

}
