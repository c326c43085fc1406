/*
 * Edits one family member's relation code and removes that member from the family. onCreateView
 * reads userid, familyid and f from the host Activity's Intent and requests MEMBER_INFO, whose
 * reply sets the relation code and its label; tapping the label opens a picker for a new code. The
 * toolbar commit item sends the current relation as MEMBER_UPSATE, and the delete button opens a
 * DeleteDialog whose confirmation arrives through dialogdo and sends MEMBER_DELETE. All replies
 * come back through onExcutedCommand, and a successful delete returns RESULT_OK and finishes the
 * Activity.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.service.BabyAddService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.util.ViewUtil;
import com.altelix.aikanbaobei.views.dialog.DeleteDialog;

import java.util.HashMap;

public class FamilyMemberUpdateFragment extends BaseFragment implements DeleteDialog.Dialogcallback {
    /**
     * Shows the relation label and carries its code as the view's tag.
     */
    TextView diweiTv;
    /**
     * Relation code sent on commit; it stays null until MEMBER_INFO succeeds or the user picks a
     * label, and the picker only yields "1" to "6" or "99".
     */
    String relation;

    String userid;
    String familyid;
    /**
     * Copied from the Intent extra "f" and passed on unchanged as "f" in the delete request.
     */
    String flag;

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("MEMBER_INFO".equals(commandId)) {
            boolean b = (boolean) rtnExtra.get("s");
            if (b) {
                // The reply's "d" is stored as the relation even when it matches none of the codes
                // below, and in that case the label and tag keep their previous values.
                relation = rtnExtra.get("d").toString();
                if ("1".equals(relation)) {
                    diweiTv.setTag("1");
                    diweiTv.setText("爸爸");
                } else if ("2".equals(relation)) {
                    diweiTv.setTag("2");
                    diweiTv.setText("妈妈");
                } else if ("3".equals(relation)) {
                    diweiTv.setTag("3");
                    diweiTv.setText("爷爷");
                } else if ("4".equals(relation)) {
                    diweiTv.setTag("4");
                    diweiTv.setText("奶奶");
                } else if ("5".equals(relation)) {
                    diweiTv.setTag("5");
                    diweiTv.setText("姥爷");
                } else if ("6".equals(relation)) {
                    diweiTv.setTag("6");
                    diweiTv.setText("姥姥");
                } else if ("99".equals(relation)) {
                    diweiTv.setTag("99");
                    diweiTv.setText("其他");
                }
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        } else if ("MEMBER_UPSATE".equals(commandId)) {
            showToast(rtnExtra.get("m").toString());
        } else if ("MEMBER_DELETE".equals(commandId)) {
            boolean b = (boolean) rtnExtra.get("s");
            if (b) {
                // On success the result Intent carries the removed user's id and "f" set to false,
                // and finishing the Activity delivers it to the caller.
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("USERID", userid);
                intent.putExtra("f", false);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else {
                showToast(rtnExtra.get("m").toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initToolbar(getString(R.string.text_toolbar_member_update));
        View view = inflater.inflate(R.layout.fragment_update_member, container, false);
        setMenu();
        diweiTv = ViewUtil.$(view, R.id.tv_dw);
        diweiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] rs = {"爸爸", "妈妈", "爷爷", "奶奶", "姥爷", "姥姥", "其他"};
                new AlertDialog.Builder(getActivity()).setTitle("请选择").setItems(rs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the list position from 0 to 6, so the first six labels get
                        // codes 1 to 6; the last label would give 7 and is replaced by 99, the
                        // code MEMBER_INFO maps to that same label. The tag set here is an
                        // Integer, while onExcutedCommand sets a String.
                        diweiTv.setText(rs[which]);
                        diweiTv.setTag(which + 1);
                        relation = String.valueOf(which + 1);
                        if (rs[which].equals("其他")) {
                            diweiTv.setTag(99);
                            relation = "99";
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                        .create().show();
            }
        });
        // These extras are read once and reused by the info, update and delete requests.
        userid = getActivity().getIntent().getStringExtra("userid");
        familyid = getActivity().getIntent().getStringExtra("familyid");
        flag = getActivity().getIntent().getStringExtra("f");
        HashMap<String, Object> map = new HashMap<>();
        map.put("userid", userid);
        map.put("familyid", familyid);
        doAsyncCommnad(BabyAddService.class, "MEMBER_INFO", map);


        Button deleteMember = ViewUtil.$(view, R.id.btn_del_member);
        deleteMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteDialog deleteDialog = new DeleteDialog(getActivity());
                deleteDialog.setDialogCallback(FamilyMemberUpdateFragment.this);
                deleteDialog.setTitle("  确认移除？  ");
                deleteDialog.show();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.commit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Commit sends whatever relation holds at that moment, null included if no info has
        // arrived and nothing was picked; the event is still passed on to the superclass.
        if (R.id.main_toolbar_commit == item.getItemId()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("dw", relation);
            map.put("userid", userid);
            map.put("familyid", familyid);
            doAsyncCommnad(BabyAddService.class, "MEMBER_UPSATE", map);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void dialogdo() {
        HashMap<String, Object> m = new HashMap<>();
        m.put("userid", userid);
        m.put("familyid", familyid);
        m.put("f", flag);
        doAsyncCommnad(BabyAddService.class, "MEMBER_DELETE", m);
    }
}
