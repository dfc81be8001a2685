/*
 * Starts the app under Robolectric as a launcher would and prints the visible text widgets of its
 * first screen. It first grants every permission the manifest requests, then asks the package
 * manager for this package's MAIN/LAUNCHER activity and builds it. A depth-first walk of the
 * window's decor view writes one line per visible TextView, adding the hint for EditTexts. The
 * test passes only when at least one EditText appears in that dump.
 */
package com.torlarel.www.ceslogistics;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: grants what the manifest asks for, starts the manifest's
 * launcher activity and prints what its first screen shows (README: start the app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Permissions are granted before any activity exists, so checks made during setup already
        // see them as held.
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first resolved match is taken, and an empty result list makes get(0) throw.
        ResolveInfo info = pm.queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and attached before the tree is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        StringBuilder screen = new StringBuilder(launcher.getSimpleName()).append('\n');
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
        // The buffer starts with the activity's name, so a match must come after it, and a failure
        // shows the whole dump as its message.
        assertTrue(screen.toString(), screen.indexOf("EditText") > 0);
    }

    private static void print(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with its whole subtree, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so they print here too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append(view.getClass().getSimpleName()).append(": ").append(text.getText());
            if (view instanceof EditText) {
                out.append(" [").append(text.getHint()).append(']');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
