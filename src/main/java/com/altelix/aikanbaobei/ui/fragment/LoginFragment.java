/*
 * Runs the login screen. It checks a mobile-number username and a password, hashes the password,
 * and sends a login command through LoginService while a progress view replaces the form. At view
 * creation it also starts a version check through VersionService and pre-fills the username from
 * the saved user. Both replies arrive in onExcutedCommand: "version" may show an update dialog,
 * and every other command id is treated as the login result. A successful login saves the user,
 * starts push registration and opens MainActivity as a new task.
 */
package com.altelix.aikanbaobei.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.altelix.aikanbaobei.R;
import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.manager.VersionManager;
import com.altelix.aikanbaobei.models.User;
import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.service.LoginService;
import com.altelix.aikanbaobei.service.VersionService;
import com.altelix.aikanbaobei.ui.activity.ForgetPasswordActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.RegisterActivity;
import com.altelix.aikanbaobei.util.BaiduPushUtils;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;
import com.altelix.aikanbaobei.util.ValidatorUtil;

import java.util.HashMap;

public class LoginFragment extends BaseFragment {
    private EditText mUsernameView, mPasswordView;
    private View mProgressView;
    private View mLoginForm;

    private String username = null;
    private String password = null;
    private User user = null;

    /**
     * param1 and param2 are not read, and the fragment gets an empty Bundle as its arguments.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The platform needs a public no-argument constructor to recreate fragments.
     */
    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        //最新版本
        doAsyncCommnad(VersionService.class, "version", null);

        //用户名称
        user = UserManager.getUser(getActivity());

        mUsernameView = (EditText) view.findViewById(R.id.username);
        mPasswordView = (EditText) view.findViewById(R.id.password);

        // Reads user.name directly, so UserManager.getUser must return a non-null user.
        if (!TextUtils.isEmpty(user.name)) {
            mUsernameView.setText(user.name);
        }

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The btn_login action id or IME_NULL, as with Enter on a hardware keyboard,
                // starts a login and consumes the event. Any other action returns false so default
                // handling continues.
                if (actionId == R.id.btn_login || actionId == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        view.findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.btn_forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        mProgressView = view.findViewById(R.id.login_progress);
        mLoginForm = view.findViewById(R.id.login_form);
        return view;
    }

    private void attemptLogin() {
        // Clears errors left from an earlier attempt before validating again.
        mUsernameView.setError(null);
        mPasswordView.setError(null);
        username = mUsernameView.getText().toString();
        password = mPasswordView.getText().toString();

        boolean valid = true;
        View focusView = null;
        String toastStr = "";

        // Checks run in order and the first failure wins: empty username, invalid mobile number,
        // empty password, invalid password. For example, "abc" with an empty password reports the
        // invalid username and focuses that field.
        if (TextUtils.isEmpty(username)) {
            toastStr = getString(R.string.error_field_required);
            focusView = mUsernameView;
            valid = false;

        } else if (!ValidatorUtil.isMobileValid(username)) {
            toastStr = getString(R.string.error_valid_username);
            focusView = mUsernameView;
            valid = false;

        } else if (TextUtils.isEmpty(password)) {
            toastStr = getString(R.string.error_field_required_password);
            focusView = mPasswordView;
            valid = false;

        } else if (!ValidatorUtil.isPasswordValid(password)) {
            toastStr = getString(R.string.error_valid_password);
            focusView = mPasswordView;
            valid = false;
        }

        if (valid) { //登录
            // Both the stored value and the value sent in params are the form returned by
            // MD5Utils.hashKeyForDisk. The password field also keeps that hashed form, and
            // loginFinish saves it through UserManager.
            SPUtils.putString(getActivity(), "zzcUserName", username);
            SPUtils.putString(getActivity(), "zzcPassword", MD5Utils.hashKeyForDisk(password));

            System.out.println(" zzc look username: " + username);
            password = MD5Utils.hashKeyForDisk(password);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("username", username);
            params.put("password", password);
            doAsyncCommnad(LoginService.class, "login", params);
            // The progress view replaces the form until loginFinish hides it again.
            showProgress(true);
        } else { //失败
            // focusView is never null here, because every failing branch sets it along with the
            // message.
            focusView.requestFocus();
            showToast(toastStr);
        }
    }

    private void showProgress(final boolean show) {
        // On HONEYCOMB_MR2 and later, the form and the progress view fade with alpha over
        // config_shortAnimTime. Visibility is set both before and after each animation. Earlier
        // releases just toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            mLoginForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onExcutedCommand(String commandId, HashMap rtnExtra) {
        // Any command id other than "version" goes to loginFinish, so the login must be the only
        // other command this fragment issues.
        if ("version".equals(commandId)) {
            boolean s = (Boolean) rtnExtra.get("s");
            if (s) {
                VersionManager.showNoticeDialog(getActivity(), NetRequest.downloadAPK);
            }
        } else {
            loginFinish((Boolean) rtnExtra.get("s"), rtnExtra);
        }
    }

    private void loginFinish(boolean success, HashMap rtnExtra) {
        // Hidden first so the form comes back for both outcomes.
        showProgress(false);
        if (success) {
            // A successful result must carry "uId", because toString on a missing value throws.
            String uid = rtnExtra.get("uId").toString();
            //保存用户信息
            UserManager.save(getActivity(), uid, username, password);

            //调用百度推送设置
            PushManager.startWork(getActivity().getApplicationContext(),
                    0,
                    BaiduPushUtils.getMetaValue(getActivity().getApplicationContext(), "api_key"));

            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from MainActivity
            // does not return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // This default is kept when "m" is missing, because toString on null throws and the
            // empty catch keeps the default.
            String toastStr = "网络连接错误";
            try {
                toastStr = rtnExtra.get("m").toString();
            } catch (Exception e) {
            }
            showToast(toastStr);
        }
    }
}
