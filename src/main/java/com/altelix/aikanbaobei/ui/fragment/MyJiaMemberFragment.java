/*
 * Shows one family member's profile inside a parent fragment. It fills the name and school fields
 * from shared preferences, lists three fixed feature tiles, and loads the member's photo through
 * an async command. The member's identity (userId, the f flag, family id, creator status) is first
 * read from the host activity's intent, then replaced from the MyJiaResponse argument when
 * position is non-zero. The f value picks which command runs, and onExcutedCommand applies its
 * result to the photo. The toolbar menu depends on isCreater, position and jia. Its items open a
 * create-family dialog answered through dialogdo, a search screen, or an edit screen whose OK
 * result finishes the host activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.FamilyMember;
import com.altelix.aikanbaobei.models.response.MyJiaResponse;
import com.altelix.aikanbaobei.models.response.UserSettingInfo;
import com.altelix.aikanbaobei.models.response.UserSettingInfoResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.BabyAddService;
import com.altelix.aikanbaobei.service.MyJiaService;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.BabyUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilyMemberUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilySearchActivity;
import com.altelix.aikanbaobei.ui.zzctools.ZzcAlertView;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.dialog.CustomDialog;
import com.altelix.aikanbaobei.views.widgets.CircleImage;

import java.util.HashMap;

/**
 * Implements the CustomDialog callback so the create-family dialog can hand its typed name to
 * dialogdo.
 */
public class MyJiaMemberFragment extends BaseFragment implements CustomDialog.Dialogcallback {
    /**
     * Bound to the parent fragment in onStart and set back to null in onStop, so every call
     * through it is guarded by a null check.
     */
    private OnMyJiaMemberFragmentListener onMyJiaMemberFragmentListener;

    /**
     * 我的家数据
     */
    MyJiaResponse jia = null;
    CircleImage ciPhoto;
    EditText edtTxtName;
    TextView tvSex;
    TextView tvBirthday;
    private String url;
    /**
     * images and text are parallel arrays; MyAdapter takes its count from images, so text needs at
     * least as many entries.
     */
    private int[] images = { R.drawable.myhome_sport, R.drawable.myhome_watch,
            R.drawable.myhome_food };
    private String[] text = { "运动管家", "智能手表", "营养管家" };

    private String result;
    FragmentManager fragmentManager;

    public static final int SHOW_RESPONSE = 0;

    /**
     * Index into jia's family members. The value 0 means no member override in onCreateView, and
     * it is the only case where the search item (and possibly create) is shown. Replaced by the
     * argument in onCreate when arguments exist.
     */
    int position = 8;

    private String userid;
    /**
     * Photo file id from the last BABY_INFO or GET_USER_BASIC_INFO result; a blank value selects
     * the default face image.
     */
    String fileId = "";
    String bir;

    String sex;
    String name;
    String truename;
    private String zzcSchollName;
    private String zzcTrueName;
    private String zzcPhoto;
    boolean flag = false;
    boolean isCreater = false;
    String userId;
    String familyid;
    /**
     * Reset to true only when CREATE_FAMILY fails; on success the parent listener is told instead.
     */
    boolean clickAble = true; //标识是否可以点击事件，点击之后短期内不可再点击，避免多次点击出现异常
    private static final String ARG_MY_JIA = "MyJiaResponse";
    private static final String ARG_POSITION = "position";
    /**
     * Member type flag that picks the load command: "1" gives BABY_INFO, "0" gives
     * GET_USER_BASIC_INFO, anything else gives REMOTE_MYJIA_SHOW. "1" also sends the settings item
     * to BabyUpdateActivity.
     */
    String f;
    private int familySize;
    private static final int REQUEST_CODE_IMG = 21;

    public interface OnMyJiaMemberFragmentListener {
        void onMyJiaFragmentQuitListener();

        void onMyJiaFragmentChangeJiaListener(String jiaName);

        void onMyJiaFragmentMemberClickListener(MyJiaResponse jia, int position);
    }

    /**
     * Holds the instance last built by newInstance; each call overwrites it.
     */
    private static MyJiaMemberFragment fragment;

    /**
     * 下级fragment创建监听接口
     */
    SubFragmentCreateInterface subFragmentCreateInterface;

    /**
     * Stores the response as a Serializable and the position in the arguments bundle; onCreate
     * reads both back.
     */
    public static MyJiaMemberFragment newInstance(MyJiaResponse myJia, int position) {
        fragment = new MyJiaMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_MY_JIA, myJia);
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public MyJiaMemberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, jia stays null and position keeps its field default.
        if (getArguments() != null) {
            jia = (MyJiaResponse) getArguments().getSerializable(ARG_MY_JIA);
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myhomemember, container, false);
        zzcSchollName = SPUtils.getString(getActivity(), "zzcSchollName");
        zzcTrueName = SPUtils.getString(getActivity(), "zzcTrueName");
        zzcPhoto = SPUtils.getString(getActivity(), "truephoto");
        ciPhoto = ViewUtil.$(view, R.id.ci_tx);
        // Only a null stored photo sets the placeholder here; the actual photo is set later from
        // the command results.
        if (zzcPhoto == null) {
            ciPhoto.setImageResource(R.drawable.face_student);
        }
        edtTxtName = ViewUtil.$(view, R.id.et_xm);
        // Name and school fields are display-only: focus and enabling are turned off and the text
        // colour is set to black explicitly.
        edtTxtName.setFocusable(false);
        edtTxtName.setEnabled(false);
        edtTxtName.setTextColor(Color.BLACK);
        edtTxtName.setText(zzcTrueName);
        tvSex = ViewUtil.$(view, R.id.tv_szy);
        tvSex.setTag("");
        tvSex.setTextColor(Color.BLACK);
        tvSex.setFocusable(false);
        tvSex.setEnabled(false);
        tvSex.setText(zzcSchollName);
        ListView listView = (ListView) view.findViewById(R.id.member_list);
        listView.setAdapter(new MyAdapter(getActivity(), images, text));
        // Every tile shows the same "feature not open" alert, whatever row is tapped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ZzcAlertView.ShowMsg("功能暂未开放", getActivity());
            }
        });
        // Intent extras supply the defaults; a missing boolean extra becomes false.
        flag = getActivity().getIntent().getBooleanExtra("flag", false);
        userId = getActivity().getIntent().getStringExtra("zzcid");
        truename = getActivity().getIntent().getStringExtra("truename");
        // A missing or empty name falls back to "我的家" for the toolbar title.
        if (truename == null || "".equals(truename)) {
            truename = "我的家";
        }
        isCreater = getActivity().getIntent().getBooleanExtra("isCreater", false);
        f = getActivity().getIntent().getStringExtra("f");
        familyid = getActivity().getIntent().getStringExtra("fId");
        // For a non-zero position, values from jia override the intent extras. position indexes
        // getFamilyMembers(), so it must be below that list's size; for example, position 2 takes
        // the third member's USERID and FLAG.
        if (jia != null && position != 0) {
            flag = jia.getF();
            userId = jia.getFamilyMembers().get(position).getUSERID();
            isCreater = jia.getIsCreater();
            f = jia.getFamilyMembers().get(position).getFLAG();
            familyid = jia.getfId();
        }
        // If userId or f is missing, no request is sent and the photo stays as set above.
        if (userId != null && f != null) {
            if (f.equals("1")) {  //请求宝宝基本信息
                HashMap<String, Object> map = new HashMap<>();
                map.put("userid", userId);
                map.put("f", f);
                doAsyncCommnad(BabyAddService.class, "BABY_INFO", map);
            } else if (f.equals("0")) {  //请求用户基本信息
                doAsyncCommnad(SettingService.class, "GET_USER_BASIC_INFO", null);
            } else {  //直接请求全部数据
                doAsyncCommnad(MyJiaService.class, "REMOTE_MYJIA_SHOW", null);
            }
        }
        // Title and menu are set only after the identity fields are resolved, because
        // onCreateOptionsMenu reads isCreater, position and jia.
        initToolbar(truename);
        setMenu();
        fragmentManager = this.getChildFragmentManager();

        getActivity().getIntent().getStringExtra("watchId");

        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("CREATE_FAMILY".equals(commandId)) {
            // On success the parent is told through the quit callback; on failure clickAble is
            // restored so the user can submit again.
            if ((Boolean) rtnExtra.get("s")) {
                if (onMyJiaMemberFragmentListener != null)
                    onMyJiaMemberFragmentListener.onMyJiaFragmentQuitListener();
            } else {
                clickAble = true;
                showToast((String) rtnExtra.get("m"));
            }
        } else if ("BABY_INFO".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                fileId = rtnExtra.get("FILEID").toString();
                if (StringUtil.isBlank(fileId)) {
                    ciPhoto.setImageResource(R.drawable.face_student);
                } else {
                    ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));
                }
            } else {
                showToast(rtnExtra.get("m").toString());

            }
        } else if ("GET_USER_BASIC_INFO".equals(commandId)) {
            // Success is checked twice, on the command and on the response's getS(); a failure at
            // either level changes nothing and shows no message.
            if ((Boolean) rtnExtra.get("s")) {
                UserSettingInfoResponse infoResponse = (UserSettingInfoResponse) rtnExtra.get("infoResponse");
                if (infoResponse.getS()) {
                    UserSettingInfo info = infoResponse.getInfo();
                    if(info!=null){
                        fileId = info.getLogoId();
                        if (StringUtil.isBlank(fileId)) {
                            ciPhoto.setImageResource(R.drawable.face_student);
                        } else {
                            ciPhoto.setImageUrl(String.format(NetRequest.smallImageUrl, fileId));
                        }
                    }
                }
            }
        } else if ("REMOTE_MYJIA_SHOW".equals(commandId)) {
            Log.e("RENOTE_MYJIA_SHOW:", String.valueOf(rtnExtra.get("s")));
            if ((Boolean) rtnExtra.get("s")) {
                if (rtnExtra.get("jia") != null) {
                    // The fresh response replaces jia, and familySize is taken from its member
                    // list.
                    jia = (MyJiaResponse) rtnExtra.get("jia");
                    familySize = jia.getFamilyMembers().size();
                    // Only the member shown here (USERID equal to userId) gives the photo; its id
                    // and flag stay as they are for the settings item.
                    if (jia != null && position != 0) {
                        for (int i = 0; i < familySize; i++) {
                            if (!jia.getFamilyMembers().get(i).getUSERID().equals(userId)) {
                                continue;
                            }
                            flag = jia.getF();
                            isCreater = jia.getIsCreater();
                            f = jia.getFamilyMembers().get(i).getFLAG();
                            String logoId = jia.getFamilyMembers().get(i).getLOGOID();
                            familyid = jia.getfId();
                            if (f.equals("2")) {
                                ciPhoto.setImageUrl(NetRequest.baseUrl + "/getImgByfid/" + logoId + "/page.do");
                            }
                        }
                    }
                }
            } else {
                Toast.makeText(getActivity(), (String) rtnExtra.get("m"), Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A creator gets the settings menu. Everyone else gets the family menu: at position 0
        // search is shown, and create is shown only if jia.getCr() is true. This requires jia to
        // be non-null at position 0.
        if (isCreater) {
            inflater.inflate(R.menu.setting, menu);
        } else {
            inflater.inflate(R.menu.myjia, menu);
            MenuItem main_toolbar_search = menu.findItem(R.id.main_toolbar_search);
            if (position == 0) {
                if (jia.getCr()) {
                    MenuItem main_toolbar_shuffle = menu.findItem(R.id.main_toolbar_shuffle);
                    main_toolbar_shuffle.setVisible(true);
                }
                main_toolbar_search.setVisible(true);
            } else {
                main_toolbar_search.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void dialogdo(String input) {
        // Trims the input and validates it: blank gives the invalid-name message, and over 7
        // characters gives the too-long message. "  阳光家庭  " trims to 4 characters and passes. The
        // name is sent Base64-encoded under "fn", and clickAble blocks repeat submissions until a
        // failure result.
        String rs = input.trim();
        if (StringUtil.isBlank(rs)) {
            showToast(getString(R.string.error_valid_family_name));
        } else if (rs.length() > 7) {//家庭名称不能超过7位
            showToast("家庭名称过长，最长7位");
        } else {
            if (clickAble) {
                clickAble = false;
                HashMap<String, Object> map = new HashMap<>();
                map.put("fn", Base64.encodeFromDefaultString(rs));
                doAsyncCommnad(MyJiaService.class, "CREATE_FAMILY", map);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult3", "requestCode:" + requestCode + "resultCode:" + resultCode + "data:" + data);
        // Codes 12 (baby settings) and 13 (member settings) both pass the result and data to the
        // host activity and finish it. Other codes and non-OK results only reach super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12) {//宝宝设置返回碼
                getActivity().setResult(resultCode, data);
                getActivity().finish();
            } else if (requestCode == 13) {//家庭成员设置返回碼
                getActivity().setResult(resultCode, data);
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //设置菜单的点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //创建家庭
            case R.id.main_toolbar_shuffle:
                CustomDialog myDialog = new CustomDialog(getActivity());
                myDialog.setDialogCallback(this);
                myDialog.setTitle(getString(R.string.text_family_create));
                myDialog.setHint(getString(R.string.text_family_name));
                myDialog.show();
                break;
            //搜索家庭
            case R.id.main_toolbar_search:
                Intent intent = new Intent();
                intent.setClass(getActivity(), FamilySearchActivity.class);
                startActivity(intent);
                break;
            //设置
            case R.id.main_toolbar_setting:
                // Only f equal to "1" opens the baby editor; every other value, including null,
                // opens the member editor. Both are started from the host activity with the
                // request codes that onActivityResult matches.
                if ("1".equals(f)) {
                    Intent intent1 = new Intent(getActivity(), BabyUpdateActivity.class);
                    intent1.putExtra("userid", userId);
                    intent1.putExtra("f", f);
                    intent1.putExtra("familyid", familyid);
                    getActivity().startActivityForResult(intent1, 12);
                } else {
                    Intent intent2 = new Intent(getActivity(), FamilyMemberUpdateActivity.class);
                    intent2.putExtra("userid", userId);
                    intent2.putExtra("f", f);
                    intent2.putExtra("familyid", familyid);
                    getActivity().startActivityForResult(intent2, 13);
                }
                break;
        }
        // super runs for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds newFragment only when the container is empty; otherwise the argument is dropped and the
     * existing fragment stays. commit() is not immediate.
     */
    protected void addFragment(int containerId, Fragment newFragment) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentById(containerId);
        if (fragment == null) {
            fragment = newFragment;
            fm.beginTransaction().add(containerId, fragment).commit();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A parent that does not implement the listener causes a ClassCastException, which is
            // rethrown as a RuntimeException. With no parent, the cast of null leaves the listener
            // null without an error.
            onMyJiaMemberFragmentListener = (OnMyJiaMemberFragmentListener) getParentFragment();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("FamilyFragment must implement OnMyJiaMemberFragmentListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        onMyJiaMemberFragmentListener = null;
    }

    /**
     * Resets the title to "我的家" regardless of truename and rebuilds the menu.
     */
    public void onFamilyRefreshTitle() {
        initToolbar("我的家");
        setMenu();
    }

    /**
     * Static, so it holds no reference to the fragment. getItem returns the drawable id, and the
     * row id is the position.
     */
    private static class MyAdapter extends BaseAdapter {
        private int[] images;
        private String[] text;
        private LayoutInflater layoutInflater;

        public MyAdapter(Context context, int[] images, String[] text) {
            this.images = images;
            this.text = text;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            return images[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so rows are never reused.
            View v = layoutInflater.inflate(R.layout.fragment_memeberitem, null);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_image);
            TextView tv = (TextView) v.findViewById(R.id.text_name);
            iv.setImageResource(images[position]);
            tv.setText(text[position]);
            return v;
        }
    }
}
