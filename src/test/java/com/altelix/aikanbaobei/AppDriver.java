package com.altelix.aikanbaobei;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.altelix.aikanbaobei.network.NetRequest;
import com.altelix.aikanbaobei.ui.activity.LoginActivity;
import com.altelix.aikanbaobei.ui.activity.MainActivity;
import com.altelix.aikanbaobei.util.MD5Utils;

import schoolserver.SchoolServer;
import schoolserver.SharedServer;
import schoolserver.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in Robolectric as a user and the system would: runs the services the app starts (Robolectric
 * only records them), lets the main looper deliver the server's answers, opens the activities the app starts,
 * and reads what a screen shows.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** The stand-in server; NetRequest.baseUrl points at it. */
    public static SchoolServer server() {
        return SharedServer.get();
    }

    /** A user the server knows, as if registered with this mobile and password. */
    public static Store.User newUser(String mobile, String password, String name) {
        return server().store.addUser(mobile, MD5Utils.hashKeyForDisk(password), name);
    }

    /** Logs in on the login screen as a user does; the main screen that opens. */
    public static MainActivity login(String mobile, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, mobile);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        return openNext();
    }

    /** Runs each service the app has started, from its recorded intent, as the system would. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            if (controller.get() instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + intent, e);
        }
    }

    /** Runs started services and the main looper until the condition holds (10 s at most). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending work finish: services, server answers, main looper (for a short quiet time). */
    public static void settle() {
        long end = System.currentTimeMillis() + 400;
        waitUntil("quiet", () -> System.currentTimeMillis() > end);
    }

    /** Runs the steps with the server out of reach: the requests the app sends meanwhile fail. */
    public static void offline(Runnable steps) {
        String baseUrl = NetRequest.baseUrl;
        NetRequest.baseUrl = "http://127.0.0.1:1/"; // nothing answers there
        try {
            steps.run();
        } finally {
            NetRequest.baseUrl = baseUrl;
        }
    }

    /** Opens an activity as its launcher or caller would: created, started, resumed and visible. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext() {
        final Intent[] next = new Intent[1];
        waitUntil("an activity to be started", () -> (next[0] = nextStartedActivity()) != null);
        try {
            return open((Class<T>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the activity started for a result with this action (what it started before is passed over). */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }

    public static void click(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(viewId));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    /** Taps an options menu item of the activity's toolbar (the fragments get it too). */
    public static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest alert dialog. */
    public static void clickDialogButton(int which) {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog, or null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The check code the server "sent" to a mobile by text message, read from its log. */
    public static String checkCode(String mobile) {
        try {
            String prefix = "check code for " + mobile + ": ";
            String code = null;
            for (String line : Files.readAllLines(SharedServer.LOG.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(prefix)) {
                    code = line.substring(prefix.length()).trim();
                }
            }
            return code;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a screen shows (text views, buttons, fields' hints in brackets), in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                out.add(tv.getText().toString());
            } else if (tv.getHint() != null && tv.getHint().length() > 0) {
                out.add("[" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The view as it is drawn (real pixels in Robolectric's native graphics mode). */
    public static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Saves a picture of the view as it is drawn. */
    public static void savePng(View view, File file) throws IOException {
        Bitmap bitmap = picture(view);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
