/*
 * Hosts the school page and swaps a child fragment into my_yuan_container depending on the user's
 * role. On creation it requests the locally stored MySchool and then the server copy, and every
 * successful result rebuilds the child: the find page for the YK role, the index page otherwise.
 * The children's change-child, change-school and quit callbacks send further MySchoolService
 * commands whose results come back through the same onExcutedCommand path. Title refreshes from
 * MainActivity are passed on to whichever child is current.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.models.MySchool;
import com.altelix.aikanbaobei.models.Role;
import com.altelix.aikanbaobei.service.MySchoolService;
import com.altelix.aikanbaobei.ui.activity.MainActivity;

import java.util.HashMap;

public class MyYuanFragment extends BackHandledFragment implements MyYuanIndexFragment.OnMyYuanIndexFragmentListener,
        MyYuanFindFragment.OnMyYuanFindFragmentListener, MainActivity.RefreshTitle {

    private final static String TAG = "MyYuanFragment";
    private MySchool mySchool;
    /**
     * The child last built by initStub, kept so onRefreshTitlte can forward to it; it stays null
     * until the first data arrives.
     */
    Fragment currentFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myyuan, container, false);
        initToolbar("我的园");
        // The local load is requested first so stored data can appear while the server request
        // runs; each successful result replaces the child, so whichever arrives later is what
        // stays shown.
        doAsyncCommnad(MySchoolService.class, "CMDID_MYSCHOOL_MAIN_LOCAL", null);
        doAsyncCommnad(MySchoolService.class, "mySchool/main", null);
        return view;
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Server and school-change results share one branch: failures show the message under "m",
        // and a success without data shows a not-found toast.
        if ("mySchool/main".equals(commandId) || "change/mySchool".equals(commandId)) {
            boolean success = (boolean) rtnExtra.get("s");
            if (success) {
                mySchool = (MySchool) rtnExtra.get("data");
                if (mySchool != null) {
                    addFragment();
                } else {
                    Toast.makeText(getActivity(), "没有找到数据", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), rtnExtra.get("m").toString(), Toast.LENGTH_SHORT).show();
            }
        } else if ("CMDID_MYSCHOOL_MAIN_LOCAL".equals(commandId)) {
            // Local results are silent: a failure or missing data leaves the page unchanged and
            // waits for the server result.
            boolean success = (boolean) rtnExtra.get("s");
            if (success) {
                mySchool = (MySchool) rtnExtra.get("data");
                if (mySchool != null) {
                    addFragment();
                }
            }
        }
    }

    /**
     * Replaces the current child when the container is occupied and adds one otherwise, so each
     * result always yields a fresh child built from the latest mySchool.
     */
    private void addFragment() {
        FragmentManager fm = getChildFragmentManager();
        Fragment fragmentKnow = fm.findFragmentById(R.id.my_yuan_container);
        FragmentTransaction ft = fm.beginTransaction();
        if (fragmentKnow != null) {
            ft.replace(R.id.my_yuan_container, initStub());
        } else {
            ft.add(R.id.my_yuan_container, initStub());
        }
        ft.commit();
    }

    private Fragment initStub() {
        // Only the YK role gets the find page; any other role value, including null, gets the
        // index page.
        boolean state = Role.YK.toString().equals(mySchool.role);
        if (state) {
            currentFragment = MyYuanFindFragment.newInstance(mySchool);
        } else {
            currentFragment = MyYuanIndexFragment.newInstance(mySchool);
        }
        return currentFragment;
    }

    @Override
    public void onMyYuanChangeChild(String schoolCode, String childCode) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("schoolCode", schoolCode);
        hashMap.put("childId", childCode);
        // The change-school result is handled like the main-page result and rebuilds the child.
        doAsyncCommnad(MySchoolService.class, "change/mySchool", hashMap);
    }

    @Override
    public void onMyYuanChangeSchool(String schoolCode) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("schoolCode", schoolCode);
        // Switching school alone sends an empty childId rather than omitting the key.
        hashMap.put("childId", "");
        doAsyncCommnad(MySchoolService.class, "change/mySchool", hashMap);
    }

    @Override
    public void onMyYuanQuit() {
        // Quitting reloads the main-page data from the server, which rebuilds the child for the
        // new role.
        doAsyncCommnad(MySchoolService.class, "mySchool/main", null);
    }

    @Override
    public void onMyYuanFindFragmentToFind() {

    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back presses to the host, so this fragment never consumes them.
        return false;
    }

    /**
     * 刷新我的园标题，并通知当前显示的子Fragment刷新标题
     */
    @Override
    public void onRefreshTitlte() {
        initToolbar("我的园");
        setMenu();
        // Only the two known child types are refreshed; before any data arrives there is no child
        // to notify.
        if (currentFragment != null) {
            if (currentFragment instanceof MyYuanFindFragment) {
                MyYuanFindFragment fragment = (MyYuanFindFragment) currentFragment;
                fragment.myYuanRefreshTitle();
            } else if(currentFragment instanceof MyYuanIndexFragment) {
                MyYuanIndexFragment fragment = (MyYuanIndexFragment) currentFragment;
                fragment.myYuanRefreshTitle();
            }
        }
    }
}
