/*
 * Follows the launch path under Robolectric and prints each activity reached, the sorted ui folder
 * listing and the engine's record, so a run can be read without assertions.
 */
package com.telvitro.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: it does the Android launcher's part, from the manifest's launcher intent to the game,
 * and prints what it reached. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    @Test
    public void launch() throws Exception {
        Engine.installApk();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is looked up from the manifest through the package manager, so a
        // change of launcher there is followed.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        Activity activity;
        do {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("activity reached: " + activity.getClass().getName());
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!(activity instanceof MuMainNativeActivity) && intent != null);

        String[] ui = new File(activity.getExternalFilesDir(null), "ui").list();
        // list() gives null when the ui folder is absent, so sorting is skipped and null is
        // printed.
        if (ui != null) Arrays.sort(ui);
        System.out.println("external ui folder: " + Arrays.toString(ui));
        System.out.println("engine's record:");
        Engine.record().forEach(line -> System.out.println("  " + line));
    }
}
