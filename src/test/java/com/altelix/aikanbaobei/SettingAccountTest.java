/*
 * Covers the settings rows that change the account: the basic profile, the password and the mobile
 * number. Each test opens settings as a fresh user, taps a row, fills the form, and commits from
 * the toolbar. It waits for the toast that ends the request. Checks then read the server store,
 * the locally stored user, the shared preferences, and a new login with the changed credentials.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.ui.activity.SettingActivity;
import com.altelix.aikanbaobei.ui.activity.SettingBasicActivity;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens that change the account: basic profile, password and mobile. */
public class SettingAccountTest extends AppTest {

    static <T extends Activity> T openRow(SettingActivity settings, int rowId) {
        AppDriver.click(settings, rowId);
        // Returns the screen the tapped row starts. The caller's type parameter fixes the activity
        // class.
        return AppDriver.openNext();
    }

    static void commitAndWaitFor(Activity screen, String toast) {
        AppDriver.clickMenu(screen, R.id.main_toolbar_commit);
        // Waits on the toast because the result only arrives after the request to the server.
        AppDriver.waitUntil("toast " + toast, () -> toast.equals(AppDriver.latestToast()));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void basicProfileShowsTheStoredOneAndSavesNameSexBirthdayAndPhoto() throws Exception {
        SettingActivity settings = MoreTabTest.openSettings("13800000001", "secret1", "张三");
        Store.User u = server.store.userByMobile("13800000001");
        SettingBasicActivity basic = openRow(settings, R.id.ll_setting_basic);
        AppDriver.waitUntil("the stored name", () -> "张三".equals(text(basic, R.id.et_name)));
        assertEquals("男", text(basic, R.id.tv_sex));
        // No birthday is stored yet, so the field shows its placeholder text.
        assertEquals("选择日期", text(basic, R.id.tv_birthday));

        AppDriver.click(basic, R.id.tv_sex);
        // Sex item 1 is saved as "2" on the server, as the final checks show.
        shadowOf((AlertDialog) AppDriver.dialog()).clickOnItem(1);
        AppDriver.click(basic, R.id.tv_birthday);
        DatePickerDialog date = (DatePickerDialog) AppDriver.dialog();
        // DatePicker months are zero-based, so month 4 is stored as 05 in the birthday string.
        date.updateDate(2010, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.click(basic, R.id.ci_photo);
        Intent picture = AppDriver.nextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        String photo = server.store.putFile(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0, 0}, "image/png", "a.png", "a.png");
        // Plays the picture screen's reply: the stored file's id plus a local path.
        shadowOf(basic).receiveResult(picture, Activity.RESULT_OK,
                new Intent().putExtra("id", photo).putExtra("filePath", "/sdcard/a.png"));

        AppDriver.type(basic, R.id.et_name, " ");
        AppDriver.clickMenu(basic, R.id.main_toolbar_commit);
        // A name of one space is refused before any request, so the toast is checked at once, with
        // no wait.
        assertEquals("请输入真实姓名", AppDriver.latestToast());

        AppDriver.type(basic, R.id.et_name, "李四");
        commitAndWaitFor(basic, "保存成功");
        assertTrue(basic.isFinishing());
        assertEquals("李四", u.name);
        assertEquals("2", u.sex);
        assertEquals("2010-05-06", u.birthday);
        assertEquals(photo, u.logoId);
    }

    @Test
    public void newPasswordIsCheckedTwiceAndAgainstTheOldOneAndTheNextLoginTakesIt() throws Exception {
        SettingActivity settings = MoreTabTest.openSettings("13800000001", "secret1", "张三");
        Activity pwd = openRow(settings, R.id.ll_setting_password);
        AppDriver.type(pwd, R.id.et_pwd_now, "secret1");
        AppDriver.type(pwd, R.id.et_pwd, "secret2");
        AppDriver.type(pwd, R.id.et_pwd_repeat, "secret3");
        AppDriver.clickMenu(pwd, R.id.main_toolbar_commit);
        // The mismatch is caught on the device, so the toast appears at once.
        assertEquals("两次输入的密码不一致", AppDriver.latestToast());

        AppDriver.type(pwd, R.id.et_pwd_now, "wrong11");
        AppDriver.type(pwd, R.id.et_pwd_repeat, "secret2");
        // The old password is checked by the server. The new and repeat fields now match, so the
        // request is sent.
        commitAndWaitFor(pwd, "原密码错误");

        AppDriver.type(pwd, R.id.et_pwd_now, "secret1");
        commitAndWaitFor(pwd, "密码修改成功");
        assertTrue(pwd.isFinishing());
        // The local user and the preferences both hold the new password hashed by
        // MD5Utils.hashKeyForDisk, not the plain text.
        assertEquals(MD5Utils.hashKeyForDisk("secret2"), UserManager.getUser(pwd).password);
        assertEquals(MD5Utils.hashKeyForDisk("secret2"), SPUtils.getString(pwd, "zzcPassword"));
        assertTrue(AppDriver.login("13800000001", "secret2") instanceof MainActivity);
    }

    @Test
    public void newMobileNeedsItsCheckCodeAndTheNextLoginTakesIt() throws Exception {
        // A second user already holds this mobile, for the check that taken numbers are refused.
        AppDriver.newUser("13800000002", "secret2", "李四");
        SettingActivity settings = MoreTabTest.openSettings("13800000001", "secret1", "张三");
        Activity phone = openRow(settings, R.id.ll_setting_phone);
        AppDriver.type(phone, R.id.et_mobile_number, "13800000002");
        AppDriver.click(phone, R.id.btn_get_verify);
        AppDriver.waitUntil("taken mobile", () -> "该手机号已注册".equals(AppDriver.latestToast()));

        AppDriver.type(phone, R.id.et_mobile_number, "13700000009");
        AppDriver.click(phone, R.id.btn_get_verify);
        AppDriver.waitUntil("the check code", () -> AppDriver.checkCode("13700000009") != null);
        String code = AppDriver.checkCode("13700000009");
        // Types a code sure to differ from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        AppDriver.type(phone, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        commitAndWaitFor(phone, "验证码错误");

        AppDriver.type(phone, R.id.et_verify_code, code);
        commitAndWaitFor(phone, "手机号修改成功");
        assertTrue(phone.isFinishing());
        assertEquals("13700000009", server.store.userByMobile("13700000009").mobile);
        // After the change, the stored user's name field holds the new mobile.
        assertEquals("13700000009", UserManager.getUser(phone).name);
        assertEquals("13700000009", SPUtils.getString(RuntimeEnvironment.getApplication(), "zzcUserName"));
        // The password is unchanged, so the new mobile with the old password logs in.
        assertTrue(AppDriver.login("13700000009", "secret1") instanceof MainActivity);
    }
}
