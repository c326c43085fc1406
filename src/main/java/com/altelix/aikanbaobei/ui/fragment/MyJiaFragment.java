/*
 * Shows one family: a cloud-photo banner and a grid of its members, all built from a MyJiaResponse
 * passed in through the fragment arguments. Taps on the grid open either the add-member screen or
 * a member's detail screen, and their results patch the shared member list in place before the
 * adapter is refreshed. Toolbar actions create a family, search, switch to another family or leave
 * this one. Each network call goes through doAsyncCommnad and its answer comes back in
 * onExcutedCommand under the same command id. The parent fragment, bound as a listener between
 * onStart and onStop, is told when to switch families or to quit.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.FamilyMember;
import com.altelix.aikanbaobei.models.response.MyJiaResponse;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.BabyAddService;
import com.altelix.aikanbaobei.service.MyJiaService;
import com.altelix.aikanbaobei.ui.activity.FamilyMemberAddActivity;
import com.altelix.aikanbaobei.ui.activity.FamilySearchActivity;
import com.altelix.aikanbaobei.ui.activity.MyJiaMemberActivity;
import com.altelix.aikanbaobei.ui.activity.PhotoCloudActivity;
import com.altelix.aikanbaobei.util.Base64;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.StringUtil;
import com.altelix.aikanbaobei.views.adapters.AdapterViewHolder;
import com.altelix.aikanbaobei.views.adapters.CommonAdapter;
import com.altelix.aikanbaobei.views.dialog.CustomDialog;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;
import com.altelix.aikanbaobei.views.widgets.GridViewScroll;
import com.altelix.aikanbaobei.views.widgets.RectangleImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Besides grid clicks, it receives two dialog callbacks: dialogdo(String) carries the family name
 * typed into CustomDialog, and dialogdo() carries the confirmation from DeleteDialog.
 */
public class MyJiaFragment extends BaseFragment implements CustomDialog.Dialogcallback, DeleteDialog.Dialogcallback, AdapterView.OnItemClickListener {
    private static final String ARG_MY_JIA = "MyJiaResponse";
    /**
     * Source of every family value on this screen; it is read from the arguments in onCreate and
     * dereferenced without a null check from onCreateView on, so the fragment must be made through
     * newInstance.
     */
    MyJiaResponse jia;
    private static final int REQUEST_CODE_BABY_ADD = 31;
    private static final int REQUEST_CODE_BABY_UPDATE = 32;
    private GridViewScroll familyGrid;
    CommonAdapter<FamilyMember> memberAdapter;
    /**
     * Backing list shared with memberAdapter. For a creator its last element is the "-0" add
     * entry, both after onCreateView and after an add result is applied.
     */
    List<FamilyMember> list = new ArrayList<>();
    String getValue;
    private RectangleImage cloudImage;
    String flag;
    String userId;
    private String familyId;
    /**
     * Set from the parent fragment in onStart and cleared in onStop, so every use checks it for
     * null.
     */
    private OnMyJiaFragmentListener onMyJiaFragmentListener;

    /**
     * The response is stored as a Serializable argument so it is still there when the fragment is
     * recreated; onCreate reads it back under the same key.
     */
    public static MyJiaFragment newInstance(MyJiaResponse jia) {
        MyJiaFragment fragment = new MyJiaFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MY_JIA, jia);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jia = (MyJiaResponse) getArguments().getSerializable(ARG_MY_JIA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myjia, container, false);
        userId = UserManager.getUserId(getActivity());
        initToolbar(jia.getfName());
        setMenu();
        familyGrid = (GridViewScroll) view.findViewById(R.id.family_gridview);
        cloudImage = (RectangleImage) view.findViewById(R.id.top_cloud_photo);
        getValue = SPUtils.getString(getActivity(), "zzcPassword");

        familyId = jia.getfId();
        int reqWidth = cloudImage.getWidth();
        int reqHeight = cloudImage.getHeight();
        // A blank file id shows the built-in drawable; otherwise the banner is loaded from a
        // server URL built around that file id.
        if (StringUtil.isBlank(jia.getFileId())) {
            cloudImage.setImageResource(R.drawable.menu_index_normal);
        } else {
            cloudImage.setImageUrl(NetRequest.baseUrl + "/getImgByfid/" + jia.getFileId() + "/page.do");
        }
        // The photo cloud screen gets the family id and the creator flag, read from jia at click
        // time.
        cloudImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoCloudActivity.class);
                intent.putExtra("familyId", jia.getfId());
                intent.putExtra("isCreater",jia.getIsCreater());
                startActivity(intent);
            }
        });
        // Clearing first keeps members from piling up twice when the view is created again for the
        // same fragment.
        list.clear();
        list.addAll(jia.getFamilyMembers());

        // The creator gets a trailing "-0" entry that opens the add-member screen
        if (jia.getIsCreater()) {
            FamilyMember fm = new FamilyMember();
            fm.USERID = "-0";
            fm.TRUENAME = getResources().getString(R.string.text_add);
            list.add(fm);
        }
        // A member with a LOGOID always shows its server thumbnail. Without one, the "-0" add
        // entry gets the add icon, FLAG "1" gets the student face and any other member the generic
        // face.
        memberAdapter = new CommonAdapter<FamilyMember>(getActivity(), list, R.layout.item_grid_myjia) {
            @Override
            public void convert(AdapterViewHolder holder, FamilyMember item) {
                holder.setText(R.id.text_title, item.TRUENAME);
                if (StringUtil.isBlank(item.LOGOID)) {
                    if ("-0".equals(item.USERID)) {
                        holder.setImageResource(R.id.image, R.drawable.myhome_add_member);
                    } else if ("1".equals(item.FLAG)) {
                        holder.setImageResource(R.id.image, R.drawable.face_student);
                    } else {
                        holder.setImageResource(R.id.image, R.drawable.face_other);
                    }
                } else {
                    holder.setImageUrl(R.id.image, NetRequest.baseUrl + "/getSlImg/" + item.LOGOID + "/page.do");
                }
            }

        };
        familyGrid.setAdapter(memberAdapter);
        familyGrid.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The member comes from the adapter at the tapped position, so the "-0" entry is
        // recognised by its USERID and not by its index.
        FamilyMember fm = (FamilyMember) parent.getItemAtPosition(position);
        if ("-0".equals(fm.USERID)) {
            Intent intent = new Intent(getActivity(), FamilyMemberAddActivity.class);
            intent.putExtra("familyId", familyId);
            // Started from the host activity with request code 31, so the result is delivered to
            // that activity; this fragment's onActivityResult sees it only if the activity passes
            // it on.
            getActivity().startActivityForResult(intent, REQUEST_CODE_BABY_ADD);
        } else {
            Intent intent = new Intent(getActivity(), MyJiaMemberActivity.class);
            // The member's name and the family id are saved through SPUtils as well as sent as
            // extras.
            SPUtils.putString(getActivity(), "zzcTrueName", fm.getTRUENAME());
            SPUtils.putString(getActivity(), "fId", jia.getfId());
            intent.putExtra("flag", jia.getF());
            intent.putExtra("zzcid", fm.getUSERID());
            intent.putExtra("isCreater", jia.getIsCreater());
            intent.putExtra("f", fm.getFLAG());
            intent.putExtra("fId", jia.getfId());
            intent.putExtra("truename", fm.getTRUENAME());
            getActivity().startActivityForResult(intent, REQUEST_CODE_BABY_UPDATE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.myjia, menu);
        MenuItem main_toolbar_shuffle = menu.findItem(R.id.main_toolbar_shuffle);
        // Each of these three items is only ever switched visible here, by its own flag on jia;
        // this code never hides an item.
        if (jia.getCr()) {
            main_toolbar_shuffle.setVisible(true);
        }
        MenuItem main_toolbar_about = menu.findItem(R.id.main_toolbar_about);
        if (jia.getCh()) {
            main_toolbar_about.setVisible(true);
        }
        MenuItem main_toolbar_register = menu.findItem(R.id.main_toolbar_register);
        if (jia.getF()) {
            main_toolbar_register.setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Guards against sending CREATE_FAMILY twice. dialogdo(String) clears it as the request goes
     * out, and only a failed reply sets it back; after a success the parent is told to quit, so it
     * stays false.
     */
    boolean clickAble = true;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("CREATE_FAMILY".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                if (onMyJiaFragmentListener != null) {
                    onMyJiaFragmentListener.onMyJiaFragmentQuitListener();
                }
            } else {
                clickAble = true;
                showToast((String) rtnExtra.get("m"));
            }
        } else if ("FAMILY_LIST".equals(commandId)) {
            if ((boolean) rtnExtra.get("s")) {
                // Names are added in the same order as the rows, so the index the dialog passes
                // back as which points at the same row in fList, whose "ID" goes to the parent.
                final List<Map> fList = (ArrayList<Map>) rtnExtra.get("d");
                ArrayList<String> fNames = new ArrayList<String>();
                for (int i = 0; i < fList.size(); i++) {
                    fNames.add((String) fList.get(i).get("NAME"));
                }

                new AlertDialog.Builder(getActivity()).setTitle("选择家庭")
                        .setItems(fNames.toArray(new String[fNames.size()]), new DialogInterface.OnClickListener() {

                           public void onClick(DialogInterface dialog, int which) {
                               if (onMyJiaFragmentListener != null) {
                                   onMyJiaFragmentListener.onMyJiaFragmentChangeJiaListener((String) fList.get(which).get("ID"));
                               }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                   public void onCancel(DialogInterface dialog) {
                       dialog.dismiss();
                   }
               }).create().show();
            } else {
                showToast((String) rtnExtra.get("m"));
            }
        } else if ("MEMBER_DELETE".equals(commandId)) {
            // Both outcomes toast the server message; only a success tells the parent to quit.
            boolean s = (boolean) rtnExtra.get("s");
            if (s) {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
                if (onMyJiaFragmentListener != null) {
                    onMyJiaFragmentListener.onMyJiaFragmentQuitListener();
                }
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void dialogdo(String string) {
        // The name is trimmed before it is checked. For example, "  Home  " becomes "Home", four
        // characters, and is sent Base64-encoded under "fn". A blank name or one longer than seven
        // characters only shows a toast.
        String rs = string.trim();
        if (StringUtil.isBlank(rs)) {
            showToast(getString(R.string.error_valid_family_name));
        } else if (rs.length() > 7) {
            showToast("家庭名称过长，最长7位");
        } else if (clickAble) {
            clickAble = false;
            HashMap<String, Object> map = new HashMap<>();
            map.put("fn", Base64.encodeFromDefaultString(rs));
            doAsyncCommnad(MyJiaService.class, "CREATE_FAMILY", map);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
            case R.id.main_toolbar_about:
                // Asks the server for the list of families; the pick dialog is built in
                // onExcutedCommand when the reply arrives.
                HashMap<String, Object> m = new HashMap<>();
                m.put("familyid", jia.getfId());
                doAsyncCommnad(MyJiaService.class, "FAMILY_LIST", m);
                break;
            case R.id.main_toolbar_register:
                DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(this);
                String content = "是否确认退出？";
                // A creator leaving is shown a longer warning that the family's data will be
                // cleared.
                if (jia.getIsCreater()) {
                    content = "  如果退出，此家庭的数据都被清空，是否确认退出？";
                }
                deleteDialog.setTitle(content);
                deleteDialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult", "requestCode:" + requestCode + "resultCode:" + resultCode + "data:" + data);
        // Results that are not RESULT_OK are ignored, so a cancelled screen leaves the list
        // unchanged.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_BABY_ADD:
                    // The trailing add entry is removed, the returned members are appended, and a
                    // new add entry is put back last. For example, [A, B, add] with C returned
                    // becomes [A, B, C, add].
                    list.remove(list.size() - 1);
                    List<Map> l = (List<Map>) data.getSerializableExtra("rtn");
                    for (int i = 0; i < l.size(); i++) {
                        FamilyMember fm1 = new FamilyMember();
                        fm1.USERID = l.get(i).get("USERID").toString();
                        fm1.TRUENAME = l.get(i).get("TRUENAME").toString();
                        fm1.LOGOID = l.get(i).get("LOGOID").toString();
                        fm1.FLAG = l.get(i).get("FLAG").toString();
                        list.add(fm1);
                    }
                    FamilyMember fmAdd = new FamilyMember();
                    fmAdd.USERID = "-0";
                    fmAdd.TRUENAME = getResources().getString(R.string.text_add);
                    list.add(fmAdd);
                    memberAdapter.notifyDataSetChanged();
                    break;
                case REQUEST_CODE_BABY_UPDATE:
                    // The "f" extra picks the action: true updates the logo and name of the member
                    // whose USERID matches, and false removes that member from the list.
                    for (int i = 0; i < list.size(); i++) {
                        if (data.getBooleanExtra("f", false)) {
                            if (list.get(i).getUSERID().equals(data.getStringExtra("USERID"))) {
                                list.get(i).setLOGOID(data.getStringExtra("FILEID"));
                                list.get(i).setTRUENAME(data.getStringExtra("TRUENAME"));
                                memberAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (list.get(i).getUSERID().equals(data.getStringExtra("USERID"))) {
                                list.remove(i);
                                memberAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the listener means a reply that arrives after the fragment stops no longer
        // reaches the parent; the null checks in onExcutedCommand and the family pick dialog rely
        // on this.
        onMyJiaFragmentListener = null;
    }

    @Override
    public void dialogdo() {
        // Sends MEMBER_DELETE for the current user and family through BabyAddService, with "f" set
        // to "0" for the creator and "2" for anyone else; the reply is handled in
        // onExcutedCommand.
        HashMap<String, Object> map = new HashMap<>();
        map.put("userid", userId);
        map.put("familyid", jia.getfId());
        if (jia.getIsCreater()) {
            flag = "0";
        } else {
            flag = "2";
        }
        map.put("f", flag);
        doAsyncCommnad(BabyAddService.class, "MEMBER_DELETE", map);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A parent of the wrong type throws ClassCastException, which is rethrown as a
            // RuntimeException. A null parent casts to null and leaves the listener null.
            onMyJiaFragmentListener = (OnMyJiaFragmentListener) getParentFragment();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("FamilyFragment must implement OnMyJiaFragmentListener");
        }
    }

    /**
     * Re-applies the toolbar title and menu from the current jia, so the parent can call it when
     * this page becomes the visible one again.
     */
    public void onFamilyRefreshTitle() {
        initToolbar(jia.getfName());
        setMenu();
    }

    /**
     * Implemented by the parent fragment. This fragment calls only the change and quit methods;
     * nothing here calls onMyJiaFragmentMemberClickListener.
     */
    public interface OnMyJiaFragmentListener {
        void onMyJiaFragmentMemberClickListener(MyJiaResponse jia, int index);

        void onMyJiaFragmentChangeJiaListener(String fid);

        void onMyJiaFragmentQuitListener();
    }
}
