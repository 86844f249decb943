package com.galtetia.stub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives the app under Robolectric for the start command and the tests: runs the main looper (and
 * its clock) while the stub server answers on its own threads, opens each activity the app starts
 * and brings back the one under an activity that finishes, with its result, as the system would.
 */
public class AppDriver {
    public Activity current;
    public final List<Activity> opened = new ArrayList<>();
    private final List<ActivityController<?>> mStack = new ArrayList<>();
    /** For each activity started for a result: the activity that gets it, and how. */
    private final Map<Activity, ResultTarget> mResultTargets = new HashMap<>();

    private static class ResultTarget {
        final Activity activity;
        final String who;
        final int requestCode;

        ResultTarget(Activity activity, String who, int requestCode) {
            this.activity = activity;
            this.who = who;
            this.requestCode = requestCode;
        }
    }

    /**
     * Starts the activity class (the manifest's launcher, for a start from the beginning) on top of
     * the current one, which is paused and stopped as the system does; FLAG_ACTIVITY_CLEAR_TASK
     * closes the activities under it first, and CLEAR_TOP / single-top bring an instance back.
     */
    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        if (bringBack(activityClass, intent)) {
            return activityClass.cast(current);
        }
        ActivityController<?> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<?> controller : new ArrayList<>(mStack)) {
                close(controller);
            }
            below = null;
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        if (below != null && !below.get().isFinishing()) {
            below.saveInstanceState(new Bundle()).stop();
        }
        mStack.add(controller);
        current = controller.get();
        opened.add(current);
        return controller.get();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with an instance of the class in the stack closes the ones above it;
     * that instance, when it is single-top (by flag or manifest), takes the intent through
     * onNewIntent instead of a new instance starting.
     */
    private boolean bringBack(Class<?> activityClass, Intent intent) {
        int index = -1;
        for (int i = mStack.size() - 1; i >= 0 && index < 0; i--) {
            if (mStack.get(i).get().getClass() == activityClass && !mStack.get(i).get().isFinishing()) {
                index = i;
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (index < 0 || (!clearTop && index != mStack.size() - 1)) {
            return false;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        try {
            singleTop |= RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                    new ComponentName(RuntimeEnvironment.getApplication(), activityClass), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (!singleTop && !clearTop) {
            return false;
        }
        for (ActivityController<?> above : new ArrayList<>(mStack.subList(index + 1, mStack.size()))) {
            close(above);
        }
        ActivityController<?> back = mStack.get(index);
        if (!singleTop) {
            close(back);
            return false;
        }
        if (back.get() != current) {
            back.restart();
        } else {
            back.pause();
        }
        back.newIntent(intent).resume();
        current = back.get();
        return true;
    }

    /**
     * Closes the activities that finished: the one under a finished top one comes back to the
     * front, and an activity started for a result hands it to the one that started it.
     */
    private boolean closeFinished() {
        boolean changed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = mStack.get(i);
            Activity finished = controller.get();
            if (!finished.isFinishing()) {
                continue;
            }
            boolean top = i == mStack.size() - 1;
            ResultTarget target = mResultTargets.remove(finished);
            close(controller);
            changed = true;
            ActivityController<?> back = top && !mStack.isEmpty() ? mStack.get(mStack.size() - 1) : null;
            if (back != null && !back.get().isFinishing()) {
                back.restart();
                handResult(target, finished);
                back.resume();
                current = back.get();
            } else {
                handResult(target, finished);
            }
        }
        return changed;
    }

    private void handResult(ResultTarget target, Activity finished) {
        if (target != null && !target.activity.isFinishing() && mStack.stream().anyMatch(c -> c.get() == target.activity)) {
            shadowOf(target.activity).internalCallDispatchActivityResult(target.who, target.requestCode,
                    shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
    }

    /**
     * Who gets the result of the activity the starter just started: the starter, when it asked for
     * one (request code 0 or more); with FLAG_ACTIVITY_FORWARD_RESULT, whoever the starter's own
     * result was for.
     */
    private ResultTarget resultTarget(ActivityController<?> starter, Intent started) {
        if (starter == null) {
            return null;
        }
        if ((started.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            return mResultTargets.remove(starter.get());
        }
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Object request = ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
                ClassParameter.from(Intent.class, started));
        int requestCode = ReflectionHelpers.getField(request, "requestCode");
        return requestCode < 0 ? null : new ResultTarget(starter.get(), ReflectionHelpers.getField(request, "target"), requestCode);
    }

    private void close(ActivityController<?> controller) {
        mStack.remove(controller);
        mResultTargets.remove(controller.get());
        try {
            controller.pause().stop().destroy();
        } catch (RuntimeException alreadyGone) {
            // destroyed by the app itself
        }
    }

    /**
     * One step: 50 ms of the main looper's time, then the activity the app started, if any, is
     * opened (over the one that started it, even when that one is finishing) and the activities
     * that finished are closed. True when the activity in front changed.
     */
    public boolean step() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        boolean changed = false;
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            ActivityController<?> starter = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            ResultTarget target = resultTarget(starter, next);
            int count = opened.size();
            try {
                launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (target != null && opened.size() > count) {
                mResultTargets.put(current, target);
            }
            changed = true;
        }
        return closeFinished() || changed;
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
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under the view (visible TextViews and buttons, in layout order). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The texts of the dialog on top, if one is showing. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            return texts(dialog.getWindow().getDecorView());
        }
        return new ArrayList<>();
    }

    /** The first visible view under root (root included, in layout order) that is wanted, or null. */
    public static View find(View root, Predicate<View> wanted) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (wanted.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row (a shown list's child) under root that shows a text containing the given one, or null. */
    public static View row(View root, String text) {
        return find(root, view -> view.getParent() instanceof RecyclerView && ((View) view.getParent()).isShown()
                && texts(view).stream().anyMatch(shown -> shown.contains(text)));
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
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
