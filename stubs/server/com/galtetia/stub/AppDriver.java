package com.galtetia.stub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric for the start command and the tests: runs the main looper (and
 * its clock) while the stub server answers on its own threads, and opens each activity the app
 * starts, as the system would.
 */
public class AppDriver {
    public Activity current;
    public final List<Activity> opened = new ArrayList<>();

    /** Starts the activity class (the manifest's launcher, for a start from the beginning). */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        current = activity;
        opened.add(activity);
        return activity;
    }

    /** One step: 50 ms of the main looper's time, then the activity the app started, if any. */
    public boolean step() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return false;
        }
        try {
            launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Steps until the condition holds; false after about timeoutMillis of real time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    public boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 15000);
    }

    /** Steps until an activity of the class is the current one, and returns it (null on timeout). */
    public <T extends Activity> T waitForActivity(Class<T> activityClass) {
        waitFor(() -> activityClass.isInstance(current));
        return activityClass.isInstance(current) ? activityClass.cast(current) : null;
    }

    /** Steps until nothing new has opened for quietMillis of looper time. */
    public void settle(long quietMillis) {
        long quiet = 0;
        while (quiet < quietMillis) {
            quiet = step() ? 0 : quiet + 50;
        }
    }

    /** The texts the activity shows (visible TextViews and buttons, in layout order). */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the dialog on top, if one is showing. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
