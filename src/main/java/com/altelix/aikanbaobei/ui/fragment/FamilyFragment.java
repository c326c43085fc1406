/*
 * Runs the "my family" screen by choosing which child fragment to show in container_sub from the
 * family data returned by MyJiaService. On view creation it registers a refresh broadcast receiver
 * and sends LOCAL_MYJIA_SHOW, and every resume sends REMOTE_MYJIA_SHOW. The broadcast, the quit
 * callback and the change-family callback also trigger requests. All three results are handled
 * alike: a true getF() shows MyJiaFragment, otherwise MyJiaNullMember. The current child is kept
 * in fragment, which receives forwarded activity results, and back presses pop the child back
 * stack before the host handles them.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.models.response.MyJiaResponse;
import com.altelix.aikanbaobei.service.MyJiaService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;

import java.util.HashMap;

public class FamilyFragment extends BackHandledFragment implements SubFragmentCreateInterface, MyJiaFragment.OnMyJiaFragmentListener, MyJiaMemberFragment.OnMyJiaMemberFragmentListener, MyJiaNullMember.OnMyJiaNullMemberListener, MainActivity.RefreshTitle {

    /**
     * Replaced by each successful result; child fragments are built from it.
     */
    public MyJiaResponse jia = new MyJiaResponse();
    FragmentManager fm;
    String userId;
    /**
     * The child currently shown in container_sub, set by each result and by member clicks; null
     * until the first one.
     */
    Fragment fragment;

    String flag;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so a broadcast without "rtn" also triggers a refresh;
            // only an explicit false skips it.
            if(intent.getBooleanExtra("rtn",true)){
                doAsyncCommnad(MyJiaService.class,"REMOTE_MYJIA_SHOW",null);
            }

        }
    };

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        if ("REMOTE_MYJIA_SHOW".equals(commandId)) {

            Log.e("RENOTE_MYJIA_SHOW:", String.valueOf(rtnExtra.get("s")));
            if ((Boolean) rtnExtra.get("s")) {

                if (rtnExtra.get("jia") != null) {

                    // Logs the previous family's flag, since jia is reassigned on the next line.
                    Log.e("f", jia.getF() + "");
                    jia = (MyJiaResponse) rtnExtra.get("jia");
                    if (jia.getF()) {
                        fragment = MyJiaFragment.newInstance(jia);
                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    } else {
                        fragment = MyJiaNullMember.newInstance(jia, 0);
                        Log.e("竟然","进了FamilyFragment!!!");

                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    }

                }
            } else {
                // Remote and change failures show the server message "m"; a failed local load
                // below shows nothing.
                Toast.makeText(getActivity(), (String) rtnExtra.get("m"), Toast.LENGTH_SHORT).show();
            }
        } else if ("CHANGE_FAMILY".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                if (rtnExtra.get("jia") != null) {
                    Log.e("f", jia.getF() + "");
                    jia = (MyJiaResponse) rtnExtra.get("jia");
                    if (jia.getF()) {
                        fragment = MyJiaFragment.newInstance(jia);
                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    } else {
                        fragment = MyJiaNullMember.newInstance(jia, 0);
                        Log.e("竟然","进了FamilyFragment!!!");
                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    }
                }
            } else {
                Toast.makeText(getActivity(), (String) rtnExtra.get("m"), Toast.LENGTH_SHORT).show();
            }
        } else if ("LOCAL_MYJIA_SHOW".equals(commandId)) {
            if ((Boolean) rtnExtra.get("s")) {
                if (rtnExtra.get("jia") != null) {
                    Log.e("f", jia.getF() + "");
                    jia = (MyJiaResponse) rtnExtra.get("jia");
                    if (jia.getF()) {
                        fragment = MyJiaFragment.newInstance(jia);
                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    } else {
                        fragment = MyJiaNullMember.newInstance(jia, 0);
                        Log.e("竟然","进了FamilyFragment!!!");
                        fm.beginTransaction().replace(R.id.container_sub, fragment).commit();
                    }
                }
            }

        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_family, container, false);
        // Registered here (for this app's local broadcasts only) and unregistered in onDestroy, so
        // the receiver is active from view creation to fragment destruction.
        IntentFilter filter = new IntentFilter("data.broadcast.family.refresh");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,filter);
        userId = UserManager.getUserId(getActivity());
        initToolbar("我的家");
        fm = getChildFragmentManager();//注意要是 getChildFragmentManager(),而不是getFragmentManager
        HashMap hm = new HashMap<>();
        // Only shows the first data; onResume follows with the remote request, whose result
        // replaces the child again.
        doAsyncCommnad(MyJiaService.class,"LOCAL_MYJIA_SHOW",null);

        return view;
    }

    @Override
    public void onResume() {
        doAsyncCommnad(MyJiaService.class,"REMOTE_MYJIA_SHOW",null);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // fragment must already be set, so a command result or member click has to have shown a
        // child before any activity result arrives.
        fragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentInteraction(int container, FragmentTransaction transaction, Fragment fragment, boolean backStackFlag) {
        if (backStackFlag) {
            transaction.replace(R.id.container, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
        } else {
            transaction.replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onMyJiaFragmentMemberClickListener(MyJiaResponse jia, int position) {
        fragment = MyJiaMemberFragment.newInstance(jia, position);
        // Added to the child back stack, so onBackPressed returns from the member view to the
        // previous child.
        getChildFragmentManager().beginTransaction().replace(R.id.container_sub, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    //子fragment回调  切换家庭
    @Override
    public void onMyJiaFragmentChangeJiaListener(String id) {
        // The new family id is sent as "familyid"; the result comes back as CHANGE_FAMILY and
        // swaps the child the same way as a show.
        HashMap<String, Object> param = new HashMap<>();
        param.put("familyid", id);
        doAsyncCommnad(MyJiaService.class, "CHANGE_FAMILY", param);
    }

    //子fragment回调 子fragment的后退键事件
    @Override
    public boolean onBackPressed() {
        // Returns true only when a child entry was popped; false lets the host handle the back
        // press itself.
        boolean rtn = false;
        if (getChildFragmentManager().getBackStackEntryCount() != 0) {
            getChildFragmentManager().popBackStack();
            rtn = true;
        }
        return rtn;
    }

    @Override
    public void onMyJiaFragmentQuitListener() {
       doAsyncCommnad(MyJiaService.class,"REMOTE_MYJIA_SHOW",null);
    }

    @Override
    public void onRefreshTitlte() {
        // Resets the toolbar and menu for this screen, then lets the current child refresh its own
        // title depending on its type.
        initToolbar("我的家");
        setMenu();
        if (fragment!=null){
            if (fragment instanceof MyJiaMemberFragment){
                ((MyJiaMemberFragment)fragment).onFamilyRefreshTitle();
            }else if (fragment instanceof MyJiaFragment){
                ((MyJiaFragment)fragment).onFamilyRefreshTitle();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}
