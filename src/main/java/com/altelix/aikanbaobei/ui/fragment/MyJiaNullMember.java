/*
 * Shows one family member's page: a fixed three-item grid (watch, sport, food) and a toolbar menu
 * that depends on whether the viewer created the family and which member position is shown. Member
 * identity is first read from the host activity's intent, then replaced by the MyJiaResponse
 * argument when the position is non-zero. Menu actions open a create-family dialog, a family
 * search screen or a member-update screen. The dialog's name is sent as the CREATE_FAMILY async
 * command, whose result arrives in onExcutedCommand and is reported to the parent fragment's
 * listener, which is bound in onStart and cleared in onStop.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.response.MyJiaResponse;
import com.altelix.aikanbaobei.service.MyJiaService;
import com.altelix.aikanbaobei.ui.activity.BabyUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilyMemberUpdateActivity;
import com.altelix.aikanbaobei.ui.activity.FamilySearchActivity;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.CustomDialog;
import com.altelix.aikanbaobei.views.widgets.CircleImage;
import com.altelix.aikanbaobei.views.widgets.GridViewScroll;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Dialogcallback so the create-family dialog opened from the menu hands its text back
 * through dialogdo.
 */
public class MyJiaNullMember extends BaseFragment implements CustomDialog.Dialogcallback {
    private static MyJiaNullMember fragment;

    private static final String ARG_MY_JIA = "MyJiaResponse";
    private static final String ARG_POSITION = "position";
    /**
     * These four fields identify the member being shown; onCreateView fills them from intent
     * extras, then from jia when a member position applies, and the setting menu passes them on to
     * the update screens.
     */
    String familyid;
    String userId;
    String truename;
    String memberFlag;

    /**
     * jia and position come from the arguments; position 0 keeps the intent values and shows the
     * search menu, any other position indexes jia's member list.
     */
    MyJiaResponse jia = null;
    int position = 1;

    private OnMyJiaNullMemberListener onMyJiaNullMemberListener;

    boolean flag = false;
    /**
     * Chooses between the setting menu (creator) and the family menu in onCreateOptionsMenu.
     */
    boolean isCreater = false;

    FragmentManager fragmentManager;
    SubFragmentCreateInterface subFragmentCreateInterface;

    /**
     * Blocks a second CREATE_FAMILY request while one is pending; dialogdo clears it, and only a
     * failed result sets it back to true.
     */
    boolean clickAble = true;

    public MyJiaNullMember() {
    }

    /**
     * Packs the response and position into the arguments so onCreate can restore them after the
     * fragment is recreated; the new instance is also kept in the static field.
     */
    public static MyJiaNullMember newInstance(MyJiaResponse jiar, int position) {
        fragment = new MyJiaNullMember();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_MY_JIA, jiar);
        bundle.putInt(ARG_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments jia stays null and position keeps its default of 1, so the intent
        // values are used unchanged.
        if (getArguments() != null) {
            jia = (MyJiaResponse) getArguments().getSerializable(ARG_MY_JIA);
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    /**
     * Label and drawable for one cell of the member grid.
     */
    class ButtonInfo {
        String title;
        int icon;

        public ButtonInfo(String title, int icon) {
            this.title = title;
            this.icon = icon;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myjia_member, container, false);
        // These extras come from the host activity's intent, so every instance in the same
        // activity starts from the same values.
        flag = getActivity().getIntent().getBooleanExtra("flag", false);
        userId = getActivity().getIntent().getStringExtra("userid");
        truename = getActivity().getIntent().getStringExtra("truename");
        // A null or empty name falls back to the fixed family title.
        if (truename == null || "".equals(truename)) {
            truename = "我的家";
        }
        isCreater = getActivity().getIntent().getBooleanExtra("isCreater", false);
        memberFlag = getActivity().getIntent().getStringExtra("f");
        familyid = getActivity().getIntent().getStringExtra("fId");
        // position is a direct index into getFamilyMembers(); for example position 2 takes USERID
        // and FLAG from the third member, while the creator and F flags and the family id come
        // from the response itself.
        if (jia != null && position != 0) {
            flag = jia.getF();
            userId = jia.getFamilyMembers().get(position).getUSERID();
            isCreater = jia.getIsCreater();
            memberFlag = jia.getFamilyMembers().get(position).getFLAG();
            familyid = jia.getfId();
        }
        // The toolbar and menu are set only after isCreater and position are final, because
        // onCreateOptionsMenu reads both.
        initToolbar(truename);
        setMenu();
        fragmentManager = getChildFragmentManager();
        GridViewScroll gridViewScroll = ViewUtil.$(view, R.id.family_member_gridview);
        // Fixed list of three entries; the grid has no click listener here, so the cells only
        // display.
        List<ButtonInfo> buttonInfos = Arrays.asList(new ButtonInfo(getString(R.string.text_watch), R.drawable.myhome_watch_gray),
                new ButtonInfo(getString(R.string.text_sport), R.drawable.myhome_sport_gray),
                new ButtonInfo(getString(R.string.text_food), R.drawable.myhome_food_gray)
        );

        getActivity().getIntent().getStringExtra("watchId");

        CommonAdapter<ButtonInfo> memberAdapter = new CommonAdapter<ButtonInfo>(getActivity(), buttonInfos, R.layout.item_grid_myjia) {
            @Override
            public void convert(AdapterViewHolder holder, ButtonInfo buttonInfo) {
                TextView title = holder.getView(R.id.text_title);
                title.setText(buttonInfo.title);
                CircleImage image = holder.getView(R.id.image);
                image.setBackgroundResource(buttonInfo.icon);
            }
        };
        gridViewScroll.setAdapter(memberAdapter);
        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Only CREATE_FAMILY is handled; the result map carries a boolean under "s" and an error
        // message under "m".
        if ("CREATE_FAMILY".equals(commandId)) {
            boolean success = (boolean) rtnExtra.get("s");
            // On success clickAble stays false and the parent is told to leave this page; with no
            // bound listener nothing else happens.
            if (success) {
                if (onMyJiaNullMemberListener != null) {
                    onMyJiaNullMemberListener.onMyJiaFragmentQuitListener();
                }
            } else {
                clickAble = true;
                showToast((String) rtnExtra.get("m"));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Creators get the setting menu; others get the family menu, where search is visible only
        // at position 0 and the create entry (shuffle) also needs jia.getCr() to be true.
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
    public void dialogdo(String inputFamilyName) {
        // The name is trimmed before both checks, so surrounding spaces count neither toward
        // blankness nor toward the limit; for example an 8-character name is rejected and a
        // 7-character one is sent.
        String familyName = inputFamilyName.trim();
        if (StringUtil.isBlank(familyName)) {
            showToast(getString(R.string.error_valid_family_name));
            return;
        }
        if (familyName.length() > 7) {
            showToast("家庭名称过长，最长7位");
            return;
        }
        if (clickAble) {
            clickAble = false;
            HashMap<String, Object> param = new HashMap<>();
            // The name is sent Base64-encoded under the key "fn".
            param.put("fn", Base64.encodeFromDefaultString(familyName));
            doAsyncCommnad(MyJiaService.class, "CREATE_FAMILY", param);
        }
    }

    /**
     * 成员资料更新页面（请求码12、13）成功返回时，把结果交给宿主活动并关闭它。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult3", "requestCode:" + requestCode + "resultCode:" + resultCode + "data:" + data);
        // Both update screens are handled alike: a successful result is passed to the host
        // activity, which then finishes; cancelled results fall through to the superclass only.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12:
                    getActivity().setResult(resultCode, data);
                    getActivity().finish();
                    break;
                case 13:
                    getActivity().setResult(resultCode, data);
                    getActivity().finish();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The dialog's confirm action reaches dialogdo, which validates the name before any
            // request is made.
            case R.id.main_toolbar_shuffle:
                CustomDialog myDialog = new CustomDialog(getActivity());
                myDialog.setDialogCallback(this);
                myDialog.setTitle(getString(R.string.text_family_create));
                myDialog.setHint(getString(R.string.text_family_name));
                myDialog.show();
                break;
            case R.id.main_toolbar_search:
                Intent intent = new Intent();
                intent.setClass(getActivity(), FamilySearchActivity.class);
                startActivity(intent);
                break;
            case R.id.main_toolbar_setting:
                // A member flag of "1" opens the baby update screen with request code 12; any
                // other value, including null, opens the family member update screen with code 13,
                // and both receive the same three extras.
                if ("1".equals(memberFlag)) {
                    Intent intent2 = new Intent(getActivity(), BabyUpdateActivity.class);
                    intent2.putExtra("userid", userId);
                    intent2.putExtra("f", memberFlag);
                    intent2.putExtra("familyid", familyid);
                    getActivity().startActivityForResult(intent2, 12);
                } else {
                    Intent intent3 = new Intent(getActivity(), FamilyMemberUpdateActivity.class);
                    intent3.putExtra("userid", userId);
                    intent3.putExtra("f", memberFlag);
                    intent3.putExtra("familyid", familyid);
                    getActivity().startActivityForResult(intent3, 13);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the given fragment only when the container is empty; an existing child is kept and the
     * argument is dropped.
     */
    protected void addFragment(int containerId, Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragmentKnow = fm.findFragmentById(containerId);
        if (fragmentKnow == null) {
            fragmentKnow = fragment;
            fm.beginTransaction().add(containerId, fragmentKnow).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A parent that does not implement the listener makes the cast throw, which is caught
            // and leaves the listener null, so create-family results then reach no one.
            onMyJiaNullMemberListener = (OnMyJiaNullMemberListener) getParentFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the listener here means command results that arrive after onStop are not
        // forwarded to the parent.
        onMyJiaNullMemberListener = null;
    }

    /**
     * 把标题重置为“我的家”并刷新菜单。
     */
    public void onFamilyRefreshTitle() {
        initToolbar("我的家");
        setMenu();
    }

    /**
     * Of these callbacks, this fragment itself invokes only onMyJiaFragmentQuitListener, after a
     * family is created.
     */
    public interface OnMyJiaNullMemberListener {
        void onMyJiaFragmentQuitListener();

        void onMyJiaFragmentChangeJiaListener(String fid);

        void onMyJiaFragmentMemberClickListener(MyJiaResponse jia, int position);
    }
}
