/*
 * Robolectric as the app's host, for the tests and the start: launches the activity that the
 * manifest's launcher entry names, as Android does, lets the main thread run until a condition
 * holds, and reads what is shown on screen.
 */
package com.norladex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class AppHost {
    private AppHost() {}

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo launcher = context.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        return Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), main).setup();
    }

    /** Runs the main thread's queue until done holds, while the app's loader works on its own. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    /** The views of the given type that are on screen, in drawing order. */
    static <T extends View> List<T> shown(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The last view on screen that shows the text: the one drawn on top. */
    static TextView find(Activity activity, int text) {
        String wanted = activity.getString(text);
        TextView found = null;
        for (TextView view : shown(activity, TextView.class)) {
            if (wanted.equals(view.getText().toString())) {
                found = view;
            }
        }
        if (found == null) {
            throw new AssertionError("Not on screen: " + wanted);
        }
        return found;
    }

    static void tap(Activity activity, int text) {
        find(activity, text).performClick();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                collect(group.getChildAt(index), type, found);
            }
        }
    }
}
