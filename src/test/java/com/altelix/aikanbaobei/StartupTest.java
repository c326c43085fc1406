/*
 * Checks the first screens with no stored user: a tap on the launch picture leads to login, and
 * the login screen's buttons open the register and forgotten-password screens.
 */
package com.altelix.aikanbaobei;

import com.altelix.aikanbaobei.ui.activity.ForgetPasswordActivity;
import com.altelix.aikanbaobei.ui.activity.LaunchActivity;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.RegisterActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartupTest extends AppTest {

    @Test
    public void tapOnLaunchScreenOpensLoginWhenNoUserIsStored() {
        LaunchActivity launch = AppDriver.open(LaunchActivity.class);
        AppDriver.click(launch, R.id.iv_launch);
        LoginActivity login = AppDriver.openNext();
        assertTrue(AppDriver.texts(login).containsAll(java.util.Arrays.asList("登录", "注册", "忘记密码")));
    }

    @Test
    public void loginScreenOpensRegisterAndForgottenPassword() {
        LoginActivity login = AppDriver.open(LoginActivity.class);
        AppDriver.settle();
        AppDriver.click(login, R.id.btn_register);
        RegisterActivity register = AppDriver.openNext();
        assertEquals("注册", ((android.widget.TextView) register.findViewById(R.id.titleText)).getText().toString());

        // The login screen is still alive under register, so its second button can be clicked
        // without going back.
        AppDriver.click(login, R.id.btn_forget_password);
        assertTrue(AppDriver.openNext() instanceof ForgetPasswordActivity);
    }
}
