package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import schoolserver.SharedServer;

/**
 * The start (not a test; README: "Start"): runs the app in its host, Robolectric, from the manifest's launcher
 * activity as a user starts it, with the stand-in server running, and shows each screen it reaches: its visible
 * texts on stdout and a picture in target/screens/. It then logs in (the server's seeded head unless
 * -Dstart.user=mobile:password says otherwise) and shows the main screen's four tabs.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    private int screen;

    @Test
    public void start() throws Exception {
        System.out.println("stand-in school server at " + AppDriver.server().getBaseUrl()
                + " (its log, with the check codes: " + SharedServer.LOG.getAbsolutePath() + ")");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launch = AppDriver.open(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        show("launch screen", launch);

        System.out.println("-- tap on the launch picture");
        AppDriver.click(launch, R.id.iv_launch);
        Activity login = AppDriver.openNext();
        show("next screen", login);

        String[] user = System.getProperty("start.user", "13900000001:123456").split(":");
        System.out.println("-- log in as " + user[0]);
        AppDriver.type(login, R.id.username, user[0]);
        AppDriver.type(login, R.id.password, user[1]);
        AppDriver.click(login, R.id.btn_login);
        Activity main = AppDriver.openNext();
        show("main screen", main);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.main_menu);
        for (int i = 1; i < tabs.getChildCount(); i++) {
            System.out.println("-- tap on the tab " + AppDriver.texts(tabs.getChildAt(i)));
            tabs.getChildAt(i).performClick();
            show("main screen", main);
        }
    }

    private void show(String name, Activity activity) throws Exception {
        AppDriver.settle();
        File png = new File("target/screens/" + (++screen) + "-" + activity.getClass().getSimpleName() + ".png");
        AppDriver.savePng(activity.getWindow().getDecorView(), png);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName() + " (picture: " + png + ")");
        for (String text : AppDriver.texts(activity)) {
            System.out.println("   " + text);
        }
    }
}
