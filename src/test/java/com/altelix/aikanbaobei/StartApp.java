package com.altelix.aikanbaobei;

import android.app.Activity;
import android.content.Intent;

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
 * texts on stdout and a picture in target/screens/.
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
        show("next screen", AppDriver.openNext());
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
