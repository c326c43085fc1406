/*
 * Shows one school's home screen: a looping image carousel, a grid of menu tiles and an options
 * menu whose items depend on the user's role. Tile taps pass through role, class, device and
 * video-service checks before an activity is chosen from the menu code. Server work goes out
 * through doAsyncCommnad, and each reply comes back to onExcutedCommand keyed by the same command
 * id. The reply handlers drive several chains: switching school or child, quitting after a
 * password check, and a video-plan purchase that runs rate list, then reservation, then SMS code.
 * The purchase chain passes ecid, reserveNum, orderId, rateList and selectedIndex between its
 * steps through fields, and the parent fragment must implement the listener.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.Child;
import com.altelix.aikanbaobei.models.MySchool;
import com.altelix.aikanbaobei.models.MySchoolMenu;
import com.altelix.aikanbaobei.models.Role;
import com.altelix.aikanbaobei.models.School;
import com.altelix.aikanbaobei.models.response.ChinaMobileRate;
import com.altelix.aikanbaobei.models.response.ChinaMobileRateResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.MySchoolMenuService;
import com.altelix.aikanbaobei.ui.activity.CreateSchoolActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolIntroduceActivity;
import com.altelix.aikanbaobei.ui.activity.SchoolVideoSettingActivity;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ValidatorUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.CustomEdtDialog;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.dialog.LoadingCommitDialog;
import com.altelix.aikanbaobei.views.widgets.CircleFlowIndicator;
import com.altelix.aikanbaobei.views.widgets.GridViewScroll;
import com.altelix.aikanbaobei.views.widgets.NetImage;
import com.altelix.aikanbaobei.views.widgets.ViewFlow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements DeleteDialog.Dialogcallback so that confirming the quit dialog calls back into
 * dialogdo here, and implements OnItemClickListener to handle taps on the menu grid.
 */
public class MyYuanIndexFragment extends BaseFragment implements DeleteDialog.Dialogcallback, AdapterView.OnItemClickListener {

    /**
     * Bundle key under which newInstance stores the school and onCreate reads it back.
     */
    private static final String ARG_MY_SCHOOL = "mySchool";

    /**
     * Holds the school being shown; onCreate restores it from the arguments, and every view, menu
     * and request in this class reads from it.
     */
    private MySchool mySchool;

    /**
     * Taken from the parent fragment in onAttach and set to null in onDetach, so each callback
     * checks it for null first.
     */
    private OnMyYuanIndexFragmentListener mListener;

    /**
     * Hashed password read from preferences in onCreateView; dialogdo compares the hash of the
     * typed text against it.
     */
    private String zzcPassword;

    private String getPassWord;

    /**
     * Text between '<' and '>' in the school name, or the whole name when it has no '<'.
     */
    private String childName;

    /**
     * Set to the full name when there is no '<'; otherwise it is only filled in by the quit menu
     * branch, which runs before dialogdo reads it.
     */
    private String schoolName;

    /**
     * The school name split on '<'; element 0 is always present, even when there is no '<'.
     */
    private String[] schoolNameArr;

    /**
     * Shared by the SMS-code dialog and the password dialog, so each callback can dismiss the
     * instance it belongs to.
     */
    CustomEdtDialog myDialog;

    /**
     * Created when a purchase is confirmed in onItemClick; the later rate-flow steps show and
     * dismiss this same instance, so they depend on that step running first.
     */
    private LoadingCommitDialog loadingDialog;

    /**
     * Index of the rate picked in the single-choice dialog; it is read when confirming and when
     * building the SMS dialog title.
     */
    int selectedIndex = 0;

    public MyYuanIndexFragment() {
    }

    /**
     * Factory that stores the school as a Serializable argument, so the fragment can read it again
     * in onCreate after being recreated.
     */
    public static MyYuanIndexFragment newInstance(MySchool mySchool) {
        MyYuanIndexFragment fragment = new MyYuanIndexFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MY_SCHOOL, mySchool);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, mySchool stays unset; newInstance is the path that provides
        // them.
        if (getArguments() != null) {
            mySchool = (MySchool) getArguments().getSerializable(ARG_MY_SCHOOL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stub_my_school, container, false);
        initToolbar(mySchool.name);
        // Splits a name like "Sunny<Tom>" into ["Sunny", "Tom>"], whose first element is the
        // school part.
        schoolNameArr = mySchool.name.split("<");
        String splStr = schoolNameArr[0];
        if (mySchool.name.contains("<")) {
            // For "Sunny<Tom>", the text after '<' is "Tom>", and splitting that on '>' gives
            // "Tom" as the child name.
            String[] spStr1 = mySchool.name.split("<")[1].split(">");
            childName = spStr1[0];
            // Saves the school part, for example "Sunny", under the preference key
            // "zzcSchollName".
            SPUtils.putString(getActivity(), "zzcSchollName", splStr);
        } else {
            childName = mySchool.name;
            schoolName = mySchool.name;

        }
        // Loaded here so the quit confirmation in dialogdo can check the typed password without
        // reading preferences again.
        zzcPassword = SPUtils.getString(getActivity(), "zzcPassword");
        setMenu();

        ViewFlow viewFlow = (ViewFlow) view.findViewById(R.id.viewflow);
        CircleFlowIndicator circleFlowIndicator = (CircleFlowIndicator) view.findViewById(R.id.viewflow_indicator);
        initViewFlow(viewFlow, circleFlowIndicator);

        GridViewScroll gridview = (GridViewScroll) view.findViewById(R.id.gridview);
        // Binds each menu entry to a tile; the icon URL is the base URL plus "/common/image/" plus
        // the icon value, so icon "a.png" loads from baseUrl/common/image/a.png.
        CommonAdapter<MySchoolMenu> adapter = new CommonAdapter<MySchoolMenu>(getActivity(), mySchool.menus, R.layout.item_grid_myyuan) {
            @Override
            public void convert(AdapterViewHolder holder, MySchoolMenu item) {
                NetImage image = holder.getView(R.id.image);
                image.setImageUrl(NetRequest.baseUrl + "/common/image/" + item.icon);
                TextView title = holder.getView(R.id.text_title);
                title.setText(item.text);
            }


        };
        gridview.setAdapter(adapter);
        // The click position indexes mySchool.menus, which is the same list the adapter shows, so
        // positions line up.
        gridview.setOnItemClickListener(this);

        return view;
    }

    /**
     * Sets up the carousel over mySchool.fList so it loops without end and advances on its own.
     */
    private void initViewFlow(final ViewFlow viewFlow, final CircleFlowIndicator circleFlowIndicator) {
        viewFlow.setAdapter(new CommonAdapter<String>(getActivity(), mySchool.fList, R.layout.item_viewflow) {
            //viewFlow在改assign的地方 要注意count设定值
            @Override
            public int getCount() {
                // Reports a huge count so the user can keep swiping in either direction; the real
                // images are reached through getItem's modulo.
                return Integer.MAX_VALUE;
            }

            @Override
            public String getItem(int position) {
                // Wraps any position back into the list; with three images, position 7 maps to 7 %
                // 3 = 1.
                return super.getItem(position % datas.size());
            }

            @Override
            public void convert(AdapterViewHolder holder, String item) {
                // Fills the image URL by formatting NetRequest.imageUrl with the list entry.
                holder.setImageUrl(R.id.viewflow_image, String.format(NetRequest.imageUrl, item));
            }
        });
        // Side buffer is set to the number of real images.
        viewFlow.setmSideBuffer(mySchool.fList.size());
        viewFlow.setFlowIndicator(circleFlowIndicator);
        // Auto-advance interval handed to the widget.
        viewFlow.setTimeSpan(4500);
        viewFlow.setSelection(0);
        // Auto play starts right after selecting position 0, so the first image shown is the first
        // in fList.
        viewFlow.startAutoFlowTimer(); // 启动自动播放
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String menuCode = mySchool.menus.get(position).code;
        String menuRole = mySchool.menus.get(position).role;
        // These two codes are always stopped here, whatever the role.
        if (menuCode.equals("LS_XYAQ") || menuCode.equals("JZ_AQXC")) {
            showToast("尚未绑定硬件设备！");
            return;
        }

        if (menuCode.equals("JZ_SSSP")){
            // Live video for a parent menu role needs a class; a blank classId stops it.
            if (menuRole.equals("JZ")&& StringUtil.isBlank(mySchool.classId)){
                showToast("尚未加入班级，不能查看实时视频！");
                return;
            }
        }
        if (menuCode.equals("LS_SPJK") || menuCode.equals("JZ_SSSP")) {
            // A state of "0" blocks both video menus before any subscription check.
            if ("0".equals(mySchool.state)) {
                showToast("尚未绑定视频设备！");
                return;
            }

            // A parent without the video service gets an offer dialog, and confirming it starts
            // the purchase chain that onExcutedCommand continues.
            if (!mySchool.video && "JZ".equals(mySchool.role)) {
                DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(new DeleteDialog.Dialogcallback() {
                    @Override
                    public void dialogdo() {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        // The user's name is sent as the mobile number together with the school
                        // code to fetch the plans on offer.
                        map.put("mobile", UserManager.getUser(getActivity()).name);
                        map.put("sCode", mySchool.schoolCode);
                        doAsyncCommnad(MySchoolMenuService.class, "CHINA_MOBILE_RATE_LIST", map);
                        // The loading dialog is created here, and the reply handlers dismiss it
                        // later; its own callback does nothing.
                        loadingDialog = new LoadingCommitDialog(getActivity());
                        loadingDialog.setDialogCallback(new LoadingCommitDialog.Dialogcallback() {
                            @Override
                            public void dialogdo() {
                            }
                        });
                        loadingDialog.show();

                    }
                });
                deleteDialog.setTitle("您还没有订购此项业务，赶快订购吧！");
                deleteDialog.show();
                return;
            }
            // Roles other than parent and "YK" without video are told to ask the school; a "YK"
            // user without video falls through to the launch.
            if (!mySchool.video && !"JZ".equals(mySchool.role) && !"YK".equals(mySchool.role)) {
                showToast("对不起，您还没有开通此项业务，请联系幼儿园开通！");
                return;
            }
        }
        //园通知
        if (menuCode.equals("LS_TZGL") || menuCode.equals("JZ_YNTZ")) {
            // Teachers and parents need a class to open notices; other menu roles skip this check.
            if ((menuRole.equals("JS") || menuRole.equals("JZ")) && StringUtil.isBlank(mySchool.classId)) {
                showToast("尚未加入班级，不能查看园内通知！");
                return;
            }
        }

        //课程表
        if (menuCode.equals("LS_JXGL") || menuCode.equals("JZ_KCB")) {
            // The same class requirement applies to the timetable menus.
            if ((menuRole.equals("JS") || menuRole.equals("JZ")) && StringUtil.isBlank(mySchool.classId)) {
                showToast("尚未加入班级，不能查看课程表！");
                return;
            }
        }

        // Maps the menu code to an activity class; a null result means no screen exists for it,
        // and a toast is shown instead.
        Class<?> cla = MySchoolMenu.MenuCode.getTarget(menuCode);
        if (cla == null) {
            Toast.makeText(getActivity(), "我还没做这个按钮对应的界面", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), cla);
            // Passes the school context as extras; the school code is also saved to the "zzcSC"
            // preference so other screens can read it.
            intent.putExtra("schoolCode", mySchool.schoolCode);
            System.out.println(" mySchool.schoolCode : " + mySchool.schoolCode);
            SPUtils.putString(getActivity(), "zzcSC", mySchool.schoolCode);
            intent.putExtra("role", mySchool.role);
            intent.putExtra("menuRole", menuRole);
            intent.putExtra("sName", mySchool.name);
            intent.putExtra("classId", mySchool.classId);
            intent.putExtra("className", mySchool.className);
            intent.putExtra("childId", mySchool.childId);
            intent.putExtra("logoId", mySchool.logoId);
            startActivity(intent);
        }
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("qrySchoolByUid".equals(commandId)) {
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                // The school list goes to a picker dialog whose choice is passed to the listener.
                ArrayList<School> schoolList = (ArrayList<School>) rtnExtra.get("d");
                afterChangeSchoolCmd(schoolList);
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        } else if ("qryChildByPid".equals(commandId)) {
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                ArrayList<Child> childList = (ArrayList<Child>) rtnExtra.get("d");
                afterChangeChild(childList);
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        } else if ("quitSchool".equals(commandId)) {
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                // The fragment may have been detached before the reply came back, so the listener
                // is checked for null.
                if (mListener != null) {
                    mListener.onMyYuanQuit();
                }
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        }else if ("CHINA_MOBILE_RATE_LIST".equals(commandId)){
            // Dismisses the loading dialog before looking at the outcome, so it closes on both
            // success and failure.
            loadingDialog.dismiss();
            boolean s = (boolean) rtnExtra.get("s");
            if (s){
                ChinaMobileRateResponse chinaMobileRateResponse = (ChinaMobileRateResponse) rtnExtra.get("chinaMobileRateResponse");
                // The response has its own success flag and message, separate from the outer "s".
                if (chinaMobileRateResponse.getS()){
                    ecid = chinaMobileRateResponse.getEcid();
                    // Replaces the list in place so that getRateStr and selectedIndex refer to the
                    // rates just received.
                    rateList.clear();
                    rateList.addAll(chinaMobileRateResponse.getRateList());
                    // Reset to 0 to match the item pre-checked by setSingleChoiceItems; without
                    // this, an index from an earlier, longer list could be read.
                    selectedIndex = 0;
                    // Not cancelable, so the user must choose OK or Cancel; OK sends the
                    // reservation for the checked rate.
                    Dialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("请您选择您要的资费：")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadingDialog.show();
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("ecid", ecid);
                                    // rateId, discount and rateDetail all come from the same
                                    // selected entry, together with the ecid stored from the list
                                    // reply.
                                    map.put("rateId", rateList.get(selectedIndex).getRateId());
                                    map.put("discount", rateList.get(selectedIndex).getDiscount());
                                    map.put("mobile", UserManager.getUser(getActivity()).name);
                                    map.put("sCode", mySchool.schoolCode);
                                    map.put("childId", mySchool.childId);
                                    map.put("rateDetail",rateList.get(selectedIndex).getRateDetail());
                                    doAsyncCommnad(MySchoolMenuService.class, "CHINA_MOBILE_RATE_RESERVE_BIND", map);
                                }
                            })

                            .setSingleChoiceItems(getRateStr(), 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only records the choice; nothing is sent until OK is
                                    // pressed.
                                    selectedIndex = which;
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create();

                    dialog.show();
                }else {
                    showToast(chinaMobileRateResponse.getM());
                }
            }else {
                showToast(rtnExtra.get("m").toString());
            }
        }else if ("CHINA_MOBILE_RATE_RESERVE_BIND".equals(commandId)){
            loadingDialog.dismiss();
            boolean s = (boolean) rtnExtra.get("s");
            if (s){
                // Keeps the reservation number and order id for the staff-bind request that
                // showSMSDialog sends once the code is entered.
                reserveNum = rtnExtra.get("reserveNum").toString();
                orderId = rtnExtra.get("id").toString();
                showSMSDialog();
            }else {
                showToast(rtnExtra.get("m").toString());
            }
        }else if ("CHINA_MOBILE_RATE_STAFF_BIND".equals(commandId)){

            // Last step of the purchase: only the server message is shown.
            loadingDialog.dismiss();
            showToast(rtnExtra.get("m").toString());
        }
    }

    /**
     * Asks for the SMS code that confirms the reserved order; the dialog title repeats the chosen
     * plan.
     */
    private void showSMSDialog() {
        myDialog = new CustomEdtDialog(getActivity());
        myDialog.setDialogCallback(new CustomEdtDialog.Dialogcallback() {
            @Override
            public void dialogdo(String string) {

                // A blank entry, or one that fails isNotHanZi, only shows a toast and leaves the
                // dialog open for another try.
                if (StringUtil.isBlank(string.trim()) || !ValidatorUtil.isNotHanZi(string)) {
                    showToast("请填写正确的手机验证码");
                } else {
                    // The dialog closes and the loading dialog shows before the request, and the
                    // staff-bind reply dismisses the loading dialog.
                    myDialog.dismiss();
                    loadingDialog.show();
                    HashMap<String, Object> mp = new HashMap<String, Object>();
                    mp.put("reserveNum", reserveNum);
                    mp.put("code", string.trim());
                    mp.put("id", orderId);
                    doAsyncCommnad(MySchoolMenuService.class, "CHINA_MOBILE_RATE_STAFF_BIND", mp);
                }
            }
        });
        // The text uses the rate at selectedIndex, which is the one just reserved; the red span
        // that follows starts at offset 34 and its end grows with the detail length, so a
        // 10-character detail gives an end of 41 + 10 + 1 = 52.
        SpannableString spannableString = new SpannableString("为了保证您的权益，请您确认您要订购的业务，同时输入手机收到的验证码！\n您已选择订购：" + rateList.get(selectedIndex).getRateDetail() + "\n如果您对本次的订购服务有意见，请拨打我们的服务热线：4000000000");

        // 高亮所选资费
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 34, 41 + rateList.get(selectedIndex).getRateDetail().length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myDialog.setTitle(spannableString);
        myDialog.setHint("短信验证码");

        myDialog.show();
    }

    /**
     * Shows a picker of the schools returned for this user; choosing one hands its code to the
     * listener.
     */
    private void afterChangeSchoolCmd(final ArrayList<School> schoolList) {
        ArrayList<String> schoolNames = new ArrayList<String>();
        for (School school : schoolList) {
            // Names are added in list order, so the dialog's "which" indexes schoolList directly.
            schoolNames.add(school.name);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("选择园")
                .setItems(schoolNames.toArray(new String[schoolNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Switching the school itself is left to the parent fragment.
                            mListener.onMyYuanChangeSchool(schoolList.get(which).schoolCode);
                        }

                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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

    /**
     * Shows a picker of the returned children; choosing one passes both its school code and child
     * id to the listener.
     */
    private void afterChangeChild(final ArrayList<Child> childList) {
        ArrayList<String> childNames = new ArrayList<String>();
        for (Child child : childList) {
            childNames.add(child.childName);
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("选择宝宝")
                .setItems(childNames.toArray(new String[childNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // The child's own school code is passed, so a switch can change the
                            // school as well.
                            mListener.onMyYuanChangeChild(childList.get(which).schoolCode, childList.get(which).childId);
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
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


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu and then makes items visible by role; the quit item is the one hidden
        // here, when mySchool.quit is set.
        inflater.inflate(R.menu.menu_myschool, menu);
        MenuItem create = menu.findItem(R.id.menu_school_create);
        MenuItem changeChild = null;
        MenuItem change = menu.findItem(R.id.menu_school_switch);
        MenuItem quit = menu.findItem(R.id.menu_school_quit);
        // Only a CJZ user gets create, and also switch when canChange is set.
        if (mySchool.role.equals(Role.CJZ.toString())) {
            //可以切换园，以及加入其他园
            if (mySchool.canChange) {
                change.setVisible(true);
            }
            create.setVisible(true);
        }
        if (mySchool.quit) {
            quit.setVisible(false);
        }
        //	园信息 , 角色为老师 家长 不显示 设置园信息
        MenuItem info = menu.findItem(R.id.menu_school_info);
        // School info is shown for every role except teacher and parent.
        if (!Role.JS.toString().equals(mySchool.role) && !Role.JZ.toString().equals(mySchool.role)) {
            info.setVisible(true);
        }
        //	  切换孩子
        changeChild = menu.findItem(R.id.menu_school_change_child);
        // Switching child is offered only to parents whose school allows changes.
        if (Role.JZ.toString().equals(mySchool.role) && mySchool.canChange) {
            changeChild.setVisible(true);
        }

        //园长、园长助理：可以进行视频设置
        boolean editRole = false;
        // CJZ and YZ roles get the video settings item.
        if (Role.CJZ.toString().equals(mySchool.role) || Role.YZ.toString().equals(mySchool.role)) {
            editRole = true;
        }

        //视频设置
        MenuItem menuSchoolVideo = menu.findItem(R.id.menu_school_video);
        if (editRole) {
            menuSchoolVideo.setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasEditRole = false;
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_school_switch:
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("schoolcode", mySchool.schoolCode);
                // The reply opens afterChangeSchoolCmd through the "qrySchoolByUid" branch.
                doAsyncCommnad(MySchoolMenuService.class, "qrySchoolByUid", param);
                break;
            case R.id.menu_school_change_child:
                HashMap<String, Object> param1 = new HashMap<String, Object>();
                param1.put("childid", mySchool.childId);
                // The reply opens afterChangeChild through the "qryChildByPid" branch.
                doAsyncCommnad(MySchoolMenuService.class, "qryChildByPid", param1);
                break;
            case R.id.menu_school_info:

                //园长、园长助理可编辑园资料
                hasEditRole = false;
                // Only CJZ and YZ may edit, and the screen opens either way with that flag.
                if (Role.CJZ.toString().equals(mySchool.role) || Role.YZ.toString().equals(mySchool.role)) {
                    hasEditRole = true;
                }
                CreateSchoolActivity.start(getActivity(), hasEditRole, "info", mySchool.schoolCode,mySchool.role);
                break;
            case R.id.menu_school_introduce:
                //园长、园长助理可编辑园简介
                hasEditRole = false;
                // Same edit rule for the school introduction.
                if (Role.CJZ.toString().equals(mySchool.role) || Role.YZ.toString().equals(mySchool.role)) {
                    hasEditRole = true;
                }
                SchoolIntroduceActivity.start(getActivity(), mySchool.name, mySchool.schoolCode, hasEditRole);
                break;
            case R.id.menu_school_video:
                //视频设置    园长、园长助理才能设置


                hasEditRole = false;
                // Same edit rule for video settings.
                if (Role.CJZ.toString().equals(mySchool.role) || Role.YZ.toString().equals(mySchool.role)) {
                    hasEditRole = true;
                }
                SchoolVideoSettingActivity.start(getActivity(), mySchool.schoolCode, hasEditRole);
                break;
            case R.id.menu_school_create:
                //创建园
                hasEditRole = false;
                if (Role.CJZ.toString().equals(mySchool.role) || Role.YZ.toString().equals(mySchool.role)) {
                    hasEditRole = true;
                }
                // In create mode no school code or role is passed.
                CreateSchoolActivity.start(getActivity(), hasEditRole, "create",null,null);
                break;
            case R.id.menu_school_quit:

                //退出园前先弹出确认提示
                final DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                // Confirming this dialog calls this fragment's dialogdo, which asks for the
                // password.
                deleteDialog.setDialogCallback(this);

                // Sets schoolName from the part before '<' so both this title and dialogdo's title
                // use it.
                schoolName = schoolNameArr[0];
                // Parents, and any role not listed, are warned that their child will be removed
                // and video access lost; YZ and JS users are told they themselves will be removed.
                if (Role.JZ.toString().equals(mySchool.role)) {
                    deleteDialog.setTitle("此操作将会把您的宝宝【" + childName + "】从【" + schoolName + "】中删除" + "，将使您无法再观看该园的监控视频。");
                } else if (Role.YZ.toString().equals(mySchool.role)) {
                    deleteDialog.setTitle("此操作将会把您从【" + schoolName + "】中删除。");
                } else if (Role.JS.toString().equals(mySchool.role)) {
                    deleteDialog.setTitle("此操作将会把您从【" + schoolName + "】中删除。");
                } else {
                    deleteDialog.setTitle("此操作将会把您的宝宝【" + childName + "】从【" + schoolName + "】中删除" + "，将使您无法再观看该园的监控视频。");
                }
                deleteDialog.show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        // Requires the parent fragment to implement the listener and throws a RuntimeException
        // otherwise, so this fragment must be nested in such a fragment.
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof OnMyYuanIndexFragmentListener) {
            mListener = (OnMyYuanIndexFragmentListener) fragment;
        } else {
            throw new RuntimeException(fragment.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that replies arriving after detach skip the callbacks.
        mListener = null;
    }

    /**
     * Re-applies the toolbar title from the current school name; childName and schoolNameArr are
     * not parsed again here.
     */
    public void myYuanRefreshTitle() {
        initToolbar(mySchool.name);
        setMenu();
    }


    @Override
    public void dialogdo() {
        myDialog = new CustomEdtDialog(getActivity());
        myDialog.setDialogCallback(new CustomEdtDialog.Dialogcallback() {
            @Override
            public void dialogdo(String string) {

                // The typed text is hashed with MD5Utils.hashKeyForDisk and must equal the stored
                // hash exactly.
                if (MD5Utils.hashKeyForDisk(string).equals(zzcPassword)) {
                    String userId = UserManager.getUserId(getActivity());
                    // Nothing is sent when there is no user id, and the dialog stays open.
                    if (!TextUtils.isEmpty(userId)) {
                        HashMap<String, Object> param3 = new HashMap<String, Object>();
                        param3.put("schoolcode", mySchool.schoolCode);
                        // A parent quits on behalf of the child, so the child id goes in userId;
                        // other roles send their own user id.
                        if (Role.JZ.toString().equals(mySchool.role)) {
                            param3.put("userId", mySchool.childId);
                        } else {
                            param3.put("userId", userId);
                        }
                        param3.put("roleCode", mySchool.role);
                        doAsyncCommnad(MySchoolMenuService.class, "quitSchool", param3);
                    }
                } else {
                    // A wrong password shows a toast and toggles the soft keyboard, and the dialog
                    // stays open for another try.
                    Toast.makeText(getActivity(), "密码输入错误", Toast.LENGTH_SHORT).show();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Uses childName and schoolName, which the quit menu branch sets just before this flow.
        myDialog.setTitle("你已确认您的宝宝【" + childName + "】不在" + schoolName + "上学了吗？请输入您的密码进行再次确认！！");
        myDialog.setHint("请输入您的密码！");
        myDialog.show();
    }

    /**
     * Implemented by the parent fragment, which does the actual school or child switch and handles
     * a quit.
     */
    public interface OnMyYuanIndexFragmentListener {
        void onMyYuanChangeSchool(String schoolCode);

        void onMyYuanChangeChild(String schoolCode, String childId);


        void onMyYuanQuit();
    }

    /**
     * Purchase chain values: ecid comes from the rate list reply, while reserveNum and orderId
     * come from the reservation reply, and later requests send them back.
     */
    String ecid = "";
    String reserveNum = "";
    String orderId = "";


    /**
     * Epoch milliseconds captured when the instance is created.
     */
    private final  long stamp =   new Date().getTime();
    /**
     * Rates from the latest list reply, kept in one list instance that is cleared and refilled.
     */
    ArrayList<ChinaMobileRate> rateList = new ArrayList<ChinaMobileRate>();
    /**
     * Builds the dialog labels from each rate's detail in list order, so label index i matches
     * rateList index i and selectedIndex.
     */
    private String[] getRateStr(){
        String[] rtn = new String[rateList.size()];
        for (int i = 0;i<rateList.size();i++){
            rtn[i] = rateList.get(i).getRateDetail();
        }
        return rtn;
    }


}
