/*
 * Robolectric tests of the account flows: login, form checks, registration with a texted check
 * code, password reset and session renewal. They drive real screens through AppDriver against a
 * test server, then check what the server's store and log and the app's saved values hold. Steps
 * that wait on the server go through AppDriver.waitUntil or settle, which run started services and
 * the main looper until the expected answer shows. Users are created on the server with
 * AppDriver.newUser before each flow begins.
 */
package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.altelix.aikanbaobei.manager.UserManager;
import com.altelix.aikanbaobei.service.BaseService;
import com.altelix.aikanbaobei.service.SettingService;
import com.altelix.aikanbaobei.ui.activity.ForgetPasswordActivity;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.ui.activity.PictureActivity;
import com.altelix.aikanbaobei.ui.activity.RegisterActivity;
import com.android.volley.NetworkDispatcher;
import com.altelix.aikanbaobei.util.MD5Utils;
import com.altelix.aikanbaobei.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import schoolserver.ScoreApi;
import schoolserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Returns the user id UserManager has saved for the app; the failed-login test expects an
     * empty string here when nobody logged in.
     */
    private static String userId() {
        return UserManager.getUserId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void goodMobileAndPasswordOpenTheMainScreen() {
        String id = AppDriver.newUser("13800000001", "secret1", "张三").id;
        // login types both fields, clicks and opens the next started activity, so landing on any
        // other screen fails this check.
        assertTrue(AppDriver.login("13800000001", "secret1") instanceof MainActivity);
        assertEquals(id, userId());
        // Lets the requests the main screen sent finish before the threads are counted.
        AppDriver.settle();
        // the main screen's requests share one queue and its four network threads (a few of the last test's may be ending)
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() < 8);
        // the password the school screens confirm with is kept in its MD5 form, not as typed
        assertEquals(MD5Utils.hashKeyForDisk("secret1"), SPUtils.getString(RuntimeEnvironment.getApplication(), "zzcPassword"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        AppDriver.newUser("13800000001", "secret1", "张三");
        LoginActivity login = AppDriver.open(LoginActivity.class);
        AppDriver.type(login, R.id.username, "13800000001");
        AppDriver.type(login, R.id.password, "wrong12");
        AppDriver.click(login, R.id.btn_login);
        AppDriver.waitUntil("the server's answer", () -> "用户名或密码错误".equals(AppDriver.latestToast()));
        // No activity was started, so the app stayed on the login form.
        assertNull(AppDriver.nextStartedActivity());
        assertEquals("", userId());
    }

    @Test
    public void formRefusesEmptyAndMalformedFieldsBeforeAskingTheServer() {
        // The checks go field by field: each click shows the message of the first failing field,
        // and the next step fixes just that field.
        LoginActivity login = AppDriver.open(LoginActivity.class);
        AppDriver.click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_field_required), AppDriver.latestToast());
        AppDriver.type(login, R.id.username, "1380000");
        AppDriver.click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_valid_username), AppDriver.latestToast());
        AppDriver.type(login, R.id.username, "13800000001");
        AppDriver.click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_field_required_password), AppDriver.latestToast());
        AppDriver.type(login, R.id.password, "123");
        AppDriver.click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_valid_password), AppDriver.latestToast());
        // Settling first gives any request the form might have sent time to reach the server log
        // before it is searched.
        AppDriver.settle();
        assertTrue(AppDriver.server().log().stream().noneMatch(l -> l.contains("/login/")));
    }

    @Test
    public void registerWithTheCheckCodeThenLogsInAutomatically() throws Exception {
        // another user logged in on this phone before
        ScoreApi.record(server.store, AppDriver.newUser("13800000001", "secret1", "张三").id, "发布精彩瞬间", true, 2);
        AppDriver.login("13800000001", "secret1");
        RegisterActivity register = AppDriver.open(RegisterActivity.class);
        AppDriver.type(register, R.id.mobile_number, "13800000002");
        AppDriver.click(register, R.id.btn_get_verify);
        // The code shows up in the server log only after the app's request is handled, so the test
        // polls for it.
        AppDriver.waitUntil("the check code", () -> AppDriver.checkCode("13800000002") != null);
        AppDriver.type(register, R.id.register_verify_code, AppDriver.checkCode("13800000002"));
        AppDriver.type(register, R.id.register_truename, "李四");
        AppDriver.type(register, R.id.register_pwd, "secret2");
        AppDriver.type(register, R.id.register_pwd_repeat, "secret2");
        AppDriver.clickMenu(register, R.id.main_toolbar_commit);

        // Registration logs in by itself, so the next started activity is opened as the main
        // screen.
        MainActivity main = AppDriver.openNext();
        Store.User user = AppDriver.server().store.userByMobile("13800000002");
        assertEquals("李四", user.name);
        assertEquals(user.id, userId());

        // their own points: the first login's
        ((ViewGroup) main.findViewById(R.id.main_menu)).getChildAt(3).performClick();
        AppDriver.waitUntil("the More grid", () -> main.findViewById(R.id.more_gridview) != null);
        View points = MoreTabTest.tapTile(main, "积分").getWindow().getDecorView();
        AppDriver.waitUntil("the total", () -> "5".equals(PointsTest.text(points, R.id.tv_birthday)));

        // their own password confirms quitting a school
        server.store.addMember(user.id, server.store.schools().get(0).code, "JS");
        MainActivity again = AppDriver.open(MainActivity.class);
        MySchoolTest.waitForRole(again, "JS");
        AppDriver.clickMenu(again, R.id.menu_school_quit);
        // Quitting asks twice: the first dialog is answered with no text, the second with the
        // password registered above, and success shows as a toast.
        MySchoolTest.answerDialog(null);
        MySchoolTest.answerDialog("secret2");
        AppDriver.waitUntil("the school quit", () -> "退出成功".equals(AppDriver.latestToast()));
    }

    @Test
    public void registerRefusesAWrongCheckCode() {
        RegisterActivity register = AppDriver.open(RegisterActivity.class);
        AppDriver.type(register, R.id.mobile_number, "13800000002");
        AppDriver.click(register, R.id.btn_get_verify);
        AppDriver.waitUntil("the check code", () -> AppDriver.checkCode("13800000002") != null);
        // Types a code sure to differ from the sent one: if the server sent 000000 the test types
        // 111111, otherwise 000000.
        AppDriver.type(register, R.id.register_verify_code, "000000".equals(AppDriver.checkCode("13800000002")) ? "111111" : "000000");
        AppDriver.type(register, R.id.register_truename, "李四");
        AppDriver.type(register, R.id.register_pwd, "secret2");
        AppDriver.type(register, R.id.register_pwd_repeat, "secret2");
        AppDriver.clickMenu(register, R.id.main_toolbar_commit);
        AppDriver.waitUntil("the refusal", () -> "验证码错误".equals(AppDriver.latestToast()));
        // A refused registration leaves no user for that mobile in the store.
        assertNull(AppDriver.server().store.userByMobile("13800000002"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCheckCodeAndTheNewOneLogsIn() {
        AppDriver.newUser("13800000003", "oldpass1", "王五");
        ForgetPasswordActivity forget = AppDriver.open(ForgetPasswordActivity.class);
        AppDriver.type(forget, R.id.mobile_number_forget, "13800000003");
        AppDriver.click(forget, R.id.btn_get_verify_forget);
        AppDriver.waitUntil("the check code", () -> AppDriver.checkCode("13800000003") != null);
        AppDriver.type(forget, R.id.verify_code_forget, AppDriver.checkCode("13800000003"));
        AppDriver.type(forget, R.id.pwd_forget, "newpass1");
        AppDriver.type(forget, R.id.pwd_forget_repeat, "newpass1");
        AppDriver.clickMenu(forget, R.id.main_toolbar_commit);
        // The reset screen finishes once the server accepts, and only then is the toast read.
        AppDriver.waitUntil("the screen to close", forget::isFinishing);
        assertEquals("密码修改成功", AppDriver.latestToast());

        // Logging in with the new password proves the server stored it.
        assertTrue(AppDriver.login("13800000003", "newpass1") instanceof MainActivity);
    }

    @Test
    public void anExpiredSessionIsRenewedByLoggingInAgainAndTheCommandRunsAgain() throws Exception {
        // logged in on this phone before; the server no longer knows the session
        Store.User user = AppDriver.newUser("13800000004", "secret4", "赵六");
        // Saves the user's id, mobile and password as the store holds them, so the app acts as if
        // this user had logged in before.
        UserManager.save(RuntimeEnvironment.getApplication(), user.id, user.mobile, user.pwd);

        PictureActivity picture = AppDriver.open(PictureActivity.class);
        // The negative button of the screen's first dialog leads to an ACTION_PICK request;
        // startedForResult passes over any other starts to find it.
        AppDriver.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult pick = AppDriver.startedForResult(picture, Intent.ACTION_PICK);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A real PNG is placed in the cache directory and returned as the picked file's Uri, so
        // the upload has an image to send.
        Files.copy(new File("stubs/server/advert.png").toPath(), photo.toPath());
        shadowOf(picture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The positive button of the next dialog sends the upload.
        AppDriver.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppDriver.waitUntil("the upload", picture::isFinishing);
        // The finished screen returns RESULT_OK with the stored file's id, which must exist on the
        // server.
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        String fileId = shadowOf(picture).getResultIntent().getStringExtra("id");
        assertNotNull(AppDriver.server().store.file(fileId));
        // Exactly one login for this mobile means the expired session was renewed once before the
        // upload ran again.
        assertEquals(1, AppDriver.server().log().stream().filter(l -> l.startsWith("login 13800000004")).count());
    }

    @Test
    public void twoCommandsToARunningServiceWithAnExpiredSessionAreEachAnsweredAfterLoggingInAgain() throws Exception {
        Store.User user = AppDriver.newUser("13800000004", "secret4", "赵六");
        UserManager.save(RuntimeEnvironment.getApplication(), user.id, user.mobile, user.pwd);
        List<String> answers = new ArrayList<String>();
        // Records each answer broadcast as its cmdId and stamp; a missing stamp reads as 0.
        BaseService.registerReturn(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("cmdId") + " " + intent.getLongExtra("stamp", 0));
            }
        });
        // the second command reaches the service while it still waits for the first one's answer
        SettingService service = Robolectric.buildService(SettingService.class).create().get();
        // onHandleIntent is called through reflection on the test thread, so both commands are
        // handed over one right after the other.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, new Intent().putExtra("cmdId", SettingService.GET_USER_BASIC_INFO).putExtra("stamp", 1L));
        handle.invoke(service, new Intent().putExtra("cmdId", SettingService.GET_DO_NOT_PUSH).putExtra("stamp", 2L));
        // Both answers must arrive, and settle then lets any extra ones show before the check.
        AppDriver.waitUntil("two answers", () -> answers.size() == 2);
        AppDriver.settle();
        // Sorting makes the check independent of answer order: GET_DO_NOT_PUSH sorts before
        // GET_USER_BASIC_INFO because D comes before U. The exact list also fails on a third
        // answer.
        Collections.sort(answers);
        assertEquals(Arrays.asList("GET_DO_NOT_PUSH 2", "GET_USER_BASIC_INFO 1"), answers);
    }
}
