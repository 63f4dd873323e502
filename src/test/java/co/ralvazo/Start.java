/*
 * Launches the app as a phone would and prints the screen it settles on. Starting from the
 * launcher intent, each activity is created. When one finishes while being created, the activity
 * it started is built next. The first one that stays is taken through its lifecycle and its
 * visible texts are printed depth first.
 */
package co.ralvazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): the phone here is Robolectric. The application comes from the manifest;
 * this launches its launcher activity, follows the screens it hands on to, and prints the screen
 * it reaches as its visible texts. Left out of the test run (pom); run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Device.registerProviders();
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen;
        while (true) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Only create runs here, so a screen that finishes at once never reaches start or
            // resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            screen = controller.get();
            if (!screen.isFinishing()) {
                // Runs the rest of the lifecycle, so the views are attached and shown.
                controller.start().postCreate(null).resume().visible();
                break;
            }
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint, as the screen would show it.
            CharSequence shown = TextUtils.isEmpty(text.getText()) ? text.getHint() : text.getText();
            if (!TextUtils.isEmpty(shown)) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in child order, so texts print in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
