// The host's part of running the app under Robolectric, as Android's activity manager and a user's eyes do it:
// starts the activities the app asks for (honouring single-top/clear-top/clear-task and the manifest's launch
// modes), delivers new intents, lets finished ones go, runs the services, and reads what the screen shows
// (activity, visible texts, dialogs, toasts). Used by the start command (StartApp) and by the tests.
package com.belrito.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

public final class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    private final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private final java.util.Map<Service, Integer> lastStartIds = new java.util.HashMap<>();
    private int startId;
    private int toastsSeen;
    /** Intents the app sent to other apps (browser, mail ...), which the host does not run; data shown in full. */
    public final List<String> outside = new ArrayList<>();

    /** The device the app runs on is on Wi-Fi (a named network type, as Android reports it) and has an id. */
    public AppHost() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // every device has its ANDROID_ID (Robolectric leaves it unset)
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5a1e7c0de1d0c0de");
    }

    /** Starts the activity as the launcher does and follows what it starts. */
    public Activity launch(Class<? extends Activity> cls) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        start(main);
        return follow();
    }

    /** Starts an activity from outside the app (a link, a notification) and follows it. */
    public Activity startActivity(Intent intent) {
        start(intent);
        return follow();
    }

    /** Runs the main looper, starts the activities the app asked for; returns the one on top. */
    public Activity follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean services = runServices(app);
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next); // Robolectric hands them out last first
            }
            if (started.isEmpty() && !services) {
                break;
            }
            for (Intent next : started) {
                start(next);
            }
        }
        answerPermissionRequests();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                c.pause().stop().destroy();
                if (i == stack.size() && i > 0 && !stack.get(i - 1).get().isFinishing()) {
                    stack.get(i - 1).resume();
                }
            }
        }
        return top();
    }

    /** Runs the services the app started or stopped, as Android does; whether there was any. */
    private boolean runServices(Application app) {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            any = true;
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        // one that stopped itself (stopSelf(), or stopSelf/stopSelfResult with its last start id) is ended too
        for (java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator();
                it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            ShadowService s = shadowOf(c.get());
            int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
            if (s.isStoppedBySelf() && (id == 0 || id == lastStartIds.get(c.get()))) {
                any = true;
                it.remove();
                c.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no service " + name, e);
                }
                services.put(name, c);
            }
            lastStartIds.put(c.get(), ++startId);
            c.get().onStartCommand(intent, 0, startId);
        }
        return any;
    }

    /**
     * Like a person tapping "Allow" on the system's permission dialog: grants what the app asked for; the answer
     * reaches the activity the platform's way, which also ends its pending request.
     */
    private void answerPermissionRequests() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
                shadowOf(c.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                        request.requestCode, Activity.RESULT_OK, answer);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Follows the app until the condition holds or the time is up; returns whether it holds. */
    public boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog on top of the screen, if one shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
            texts.add(String.valueOf(text));
        }
        return texts;
    }

    /** What a person sees: the activity on top, its visible texts, the dialog over it. */
    public String screen() {
        Activity top = top();
        StringBuilder sb = new StringBuilder(top == null ? "(no activity)" : top.getClass().getSimpleName());
        if (top != null) {
            sb.append(' ').append(texts(top.getWindow().getDecorView()));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append(" dialog ").append(texts(dialog.getWindow().getDecorView()));
        }
        return sb.toString();
    }

    /** Visible texts (and hints of empty fields) under the view, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, TextView.class)) {
            CharSequence text = ((TextView) v).getText();
            if (((TextView) v).getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                text = text.toString().replaceAll(".", "\u2022");
            }
            if (text.length() == 0 && ((TextView) v).getHint() != null) {
                text = "[" + ((TextView) v).getHint() + "]";
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        return texts;
    }

    /** Visible views of the type under root. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Clicks the visible view with this text: in the dialog on top if one shows, else in the activity. */
    public void click(String text) {
        for (TextView v : views(root(), TextView.class)) {
            if (text.contentEquals(v.getText()) && v.isEnabled()) {
                click(v);
                return;
            }
        }
        throw new IllegalStateException("nothing to click named '" + text + "' on " + screen());
    }

    /** Taps the view as a person does: the nearest view around it that handles clicks, or the list row holding it. */
    public void click(View v) {
        View target = v;
        while (!target.hasOnClickListeners() && !(target.getParent() instanceof AbsListView)
                && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.hasOnClickListeners() && target.getParent() instanceof AbsListView) {
            AbsListView list = (AbsListView) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            (target.hasOnClickListeners() ? target : v).performClick();
        }
        follow();
    }

    /** Types into the visible field with this hint (or resource name), in the dialog on top if one shows. */
    public void type(String field, String text) {
        for (android.widget.EditText e : views(root(), android.widget.EditText.class)) {
            if (field.contentEquals(String.valueOf(e.getHint())) || (e.getId() != View.NO_ID
                    && field.equals(e.getResources().getResourceEntryName(e.getId())))) {
                e.setText(text);
                return;
            }
        }
        throw new IllegalStateException("no field '" + field + "' on " + screen());
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** Taps the home (drawer) button of the action bar. */
    public void home() {
        top().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        follow();
    }

    /** Presses the back key on the activity on top. */
    public void back() {
        Activity top = top();
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                android.view.KeyEvent.KEYCODE_BACK));
        follow();
    }

    /** Ends every activity and service still running. */
    public void finishAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            c.get().finish();
        }
        follow();
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(intent.toInsecureString());
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls;
        int launchMode;
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            // an activity-alias starts its target activity
            cls = Class.forName(info.targetActivity != null ? info.targetActivity : intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            launchMode = info.launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no activity for " + intent, e);
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish(); // the task is emptied; the activity starts anew as its root
            }
        }
        for (int i = stack.size() - 1; i >= 0 && (clearTop || i == stack.size() - 1); i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().getClass() == cls && !c.get().isFinishing() && (singleTop || clearTop)) {
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).get().finish();
                }
                c.newIntent(intent);
                return;
            }
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }
}
