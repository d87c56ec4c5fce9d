/*
 * Drives the app from its launcher activity through scripted steps read from the steps system
 * property, separated by semicolons, and prints the screen after the start and after each step.
 * The steps are tap:idOrText, type:id=text, code:id=number, back and wait. Activities sit in the
 * task list, top last. settle() repeats looper time, a draw, engine background work, service
 * starts, recorded activity starts and the removal of finishing activities until a pass changes
 * nothing. Results flow back through askers, and a permission request waits in permissions until
 * an Allow, Deny or back step answers it.
 */
package com.zalrebex.zangj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import example.voip.services.VoipServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app run as Android runs it, with Robolectric as its host and the server stand-in
 * beside it. Not a test (surefire's run leaves it out); the README's start command names it and
 * its steps (-Dzangi.start.steps). After each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in in this JVM
public class AppStart {
    private final Context app = RuntimeEnvironment.getApplication();
    /** The task's activities, the top one last. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /** Each activity started for a result, with the request and the activity that asked. */
    private final Map<Activity, Object[]> askers = new HashMap<>();
    /**
     * Services keyed by class name; each is created on its first start and reused for later starts
     * of the same class.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /** The instrumentation's record of started activities, read through the launcher activity's shadow. */
    private ShadowActivity launcher;
    /** The system's permission dialog that the app asked for: its request and the activity that asked. */
    private Object[] permissions;
    /**
     * Start ids for onStartCommand; the counter is increased before each use, so ids begin at 1.
     */
    private int serviceStarts;

    @Test
    public void start() throws Exception {
        VoipServer server = TestServer.start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainZangiActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            task.add(Robolectric.buildActivity(MainZangiActivity.class, main).setup());
            this.launcher = shadowOf(top());
            settle();
            show("start");
            // Each step is trimmed; an unset property gives one empty step, which is skipped, so
            // the run then only shows the start screen.
            for (String step : System.getProperty("zangi.start.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    run(step.trim());
                    settle();
                    show(step.trim());
                }
            }
        } finally {
            // The server is stopped even when a step throws.
            server.stop();
        }
    }

    private Activity top() {
        return task.get(task.size() - 1).get();
    }

    private void run(String step) throws Exception {
        // A step splits at its first colon into name and argument, and the argument at its first
        // equals sign. For type:edit_first_name=Ani the id is edit_first_name and the text is Ani,
        // and because both splits have a limit of 2, the text may itself hold colons or equals
        // signs.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        String[] field = arg.split("=", 2);
        switch (parts[0]) {
            case "tap":
                tap(arg);
                break;
            case "type":
                ((EditText) find(field[0])).setText(field[1]);
                break;
            case "code":
                ((EditText) find(field[0])).setText(TestServer.codeSentTo(field[1]));
                break;
            case "back":
                // While the system permission dialog is up, back answers it as Deny.
                if (permissions != null) {
                    tap("Deny");
                    break;
                }
                Dialog dialog = dialog();
                // Back is sent as a down event and then an up event, to the showing dialog on top
                // if there is one and otherwise to the top activity.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(key);
                    } else {
                        top().dispatchKeyEvent(key);
                    }
                }
                break;
            case "wait":
                // The real sleep lets threads off the main looper make progress; the looper clock
                // then advances one second, so main-thread tasks due within it run.
                Thread.sleep(1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            default:
                throw new IllegalArgumentException("no such step: " + step);
        }
    }

    /** A tap on the view, or on the row or control that holds it; Allow or Deny answers a permission request. */
    private void tap(String idOrText) {
        // Every requested permission gets the same result, Allow also grants them to the
        // application, and the asking activity receives the original request with the names and
        // result codes. Clearing the request afterwards lets later steps tap views again.
        if (permissions != null && (idOrText.equals("Allow") || idOrText.equals("Deny"))) {
            Intent request = (Intent) permissions[0];
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            Arrays.fill(results, idOrText.equals("Allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (idOrText.equals("Allow")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            }
            shadowOf((Activity) permissions[1]).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            permissions = null;
            return;
        }
        if (permissions != null) {
            throw new IllegalStateException("the system's permission dialog is showing: Allow or Deny");
        }
        View view = find(idOrText);
        // The tap climbs from the found view to its first clickable ancestor, but stops below an
        // AdapterView. Text inside a list row therefore taps the row, which the list handles as an
        // item click rather than through performClick.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The position and the item id come from the list itself, so the item click listener
            // gets the values it would get for that row.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /**
     * The last dialog in the shown list that is still showing counts as the one on top; the result
     * is null when none is showing.
     */
    private Dialog dialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() ? dialog : top;
        }
        return top;
    }

    /** The shown view with that id name or text, in the dialog on top or else in the top screen. */
    private View find(String idOrText) {
        Dialog dialog = dialog();
        // While a dialog shows, lookups stay inside it, so a view behind the dialog is not found.
        View found = find(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), idOrText);
        if (found == null) {
            throw new IllegalArgumentException("nothing shown is " + idOrText);
        }
        return found;
    }

    private View find(View view, String idOrText) {
        // A hidden view is skipped together with its whole subtree, and the first match in
        // depth-first child order wins, so with two equal texts the one earlier in the tree is
        // taken.
        if (!view.isShown()) {
            return null;
        }
        // A view matches by the entry name of its id or, for any TextView including buttons and
        // edit texts, by its whole current text.
        if (idOrText.equals(idName(view)) || view instanceof TextView && idOrText.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), idOrText);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        try {
            // Views without an id, and views whose id belongs to no known resource, have no name
            // and can match only by text.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * What Android does between steps: the app's background work runs, and each service and
     * activity that the app started is created, each finished activity gives its result to the
     * one that asked, and the one below comes back.
     */
    private void settle() throws Exception {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // half a second passes, and a frame is drawn
            if (!task.isEmpty()) {
                View screen = top().getWindow().getDecorView();
                // Drawing the decor view into a bitmap of its own size runs the draw pass, so code
                // that runs only while views draw also runs between steps.
                screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            TestEngine.finishBackgroundWork();
            // A pass counts as busy when it started a service, started an activity or finished
            // one. The loop repeats until a pass does none of these, so chains such as an activity
            // that starts another while it is created are followed to the end.
            busy = false;
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true) {
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, ++serviceStarts);
            }
            // Every start recorded for the run is handled here, whether or not a result was asked;
            // startActivity treats a negative request code as a start without a result.
            for (ShadowActivity.IntentForResult next; (next = launcher.getNextStartedActivityForResult()) != null; busy = true) {
                startActivity(next);
            }
            // Only the topmost finishing activity is removed in a pass, and the pass is then busy,
            // so an activity finishing below it is handled in a later pass.
            for (int i = task.size() - 1; i >= 0; i--) {
                if (task.get(i).get().isFinishing()) {
                    finish(i, true);
                    busy = true;
                    break;
                }
            }
        }
    }

    private void startActivity(ShadowActivity.IntentForResult next) throws Exception {
        Intent intent = next.intent;
        // A permission request is not built as an activity; it is held with the current top
        // activity as the asker until a step answers it.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissions = new Object[]{intent, top()};
            return;
        }
        // An intent without a component, or aimed at another package, is only printed, and the
        // task stays as it was.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            System.out.println("(the app asks another app: " + intent + ")");
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int at = task.size() - 1;
        // The search runs from the top down and stops at the nearest activity of the same class;
        // at is -1 when the task has none.
        while (at >= 0 && task.get(at).get().getClass() != type) {
            at--;
        }
        // CLEAR_TOP acts only when an instance exists. Everything above the instance is finished
        // without uncovering. Then, unless SINGLE_TOP lets the instance take the intent through
        // onNewIntent, the instance itself is finished and a new one is built. With SINGLE_TOP
        // alone, the intent reaches the instance only when it is already on top.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && at >= 0;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (clearTop) {
            while (task.size() - 1 > at) {
                finish(task.size() - 1, false);
            }
        }
        if (singleTop && at >= 0 && at == task.size() - 1) {
            task.get(at).pause().newIntent(intent).resume();
            return;
        }
        if (clearTop) {
            finish(at, false);
        }
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent);
        // The activity below is paused before the new one is set up and stopped after it, in the
        // order of an activity switch. A request code of 0 or more records the activity below as
        // the one to receive the result.
        if (below != null) {
            below.pause();
            if (next.requestCode >= 0) {
                askers.put(started.get(), new Object[]{intent, below.get()});
            }
        }
        task.add(started.setup());
        if (below != null) {
            below.stop();
        }
    }

    /** The activity at index goes: its result to the one that asked, and (uncover) the one below comes back. */
    private void finish(int index, boolean uncover) {
        // The removed activity is paused, then any result it was asked for goes to its asker,
        // unless the asker is destroyed, before the activity below restarts and resumes. The
        // finished activity is stopped and destroyed last.
        ActivityController<? extends Activity> finished = task.remove(index);
        Activity activity = finished.get();
        finished.pause();
        Object[] asked = askers.remove(activity);
        if (asked != null && !((Activity) asked[1]).isDestroyed()) {
            shadowOf((Activity) asked[1]).receiveResult((Intent) asked[0], shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
        // Uncovering applies only when the removed activity was the top one and something remains
        // below it; the clear-top path passes false because a new activity is built right after.
        if (uncover && index == task.size() && !task.isEmpty()) {
            task.get(index - 1).restart().resume();
        }
        finished.stop().destroy();
    }

    /** What the screen shows: the top screen's views, the dialogs over it and the notifications. */
    private void show(String step) {
        System.out.println("=== " + step + ": " + (task.isEmpty() ? "no screen" : top().getClass().getSimpleName()));
        if (!task.isEmpty()) {
            print(top().getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("  dialog:");
                    print(dialog.getWindow().getDecorView(), "    ");
                }
            }
            if (permissions != null) {
                System.out.println("  system dialog: allow " + Arrays.toString(((Intent) permissions[0])
                        .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "? Allow | Deny");
            }
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
    }

    /** Each shown view: class, #id name, "text", [x] checked or [ ] not; bare layouts only through their children. */
    private void print(View view, String indent) {
        // Views that are not shown, or that have no visible area on screen, are left out together
        // with their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A ViewGroup without an id prints no line, and its children keep the parent's indent, so
        // wrapper layouts add neither lines nor depth.
        boolean bare = view instanceof ViewGroup && id == null;
        if (!bare) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && text.length() > 0 ? " \"" + text + "\"" : "")
                    + (view instanceof Checkable ? ((Checkable) view).isChecked() ? " [x]" : " [ ]" : ""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), bare ? indent : indent + "  ");
        }
    }
}
