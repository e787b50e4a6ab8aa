package kr.pelvomex.k_messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import stubs.StandIns;
import stubs.http.WebServer;

/**
 * The host's part of a run under Robolectric, which is what Android itself does for the app: it starts the
 * stand-in servers of stubs/ (once per JVM), creates the services that the app starts or binds, launches the
 * activity that the manifest names as the launcher, and plays the activity manager: it starts the activities
 * that the app asks for (with their results, CLEAR_TOP and singleTop), answers permission requests as a user who
 * allows them, keeps the running-task list that the app reads, and keeps the main looper and its clock going
 * while the app's network threads work. Intents for other apps (camera, browser, chooser) are kept in
 * {@link #outside} for a test to answer.
 */
public final class Host implements AutoCloseable {

    private static StandIns standIns;
    private static boolean peerTrusted;
    /** The application of the last closed Host: a Host after it in the same test is the app's process started again. */
    private static Application closedApp;

    public final Application app;
    /** Intents the app sent to other apps, with the request code when it waits for a result. */
    public final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();

    private final List<Entry> stack = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Object> handledPermissionRequests = new ArrayList<>();
    private final Map<ShadowActivity.IntentForResult, Activity> outsideCallers = new HashMap<>();
    private long lastPump = System.nanoTime();

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity resultTo;
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Activity resultTo) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.resultTo = resultTo;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * The stand-in servers of this JVM, started on first use; null in a {@link Peer}'s JVM, which uses those of
     * the JVM that started it (-Dpeer.certificate names the certificate to trust).
     */
    public static synchronized StandIns standIns() throws Exception {
        String peerCertificate = System.getProperty("peer.certificate");
        if (peerCertificate != null) {
            if (standIns == null && !peerTrusted) {
                WebServer.trust(Path.of(peerCertificate));
                peerTrusted = true;
            }
            return null;
        }
        if (standIns == null) {
            standIns = StandIns.start();
        }
        return standIns;
    }

    public Host() throws Exception {
        standIns();
        app = RuntimeEnvironment.getApplication();
        if (app == closedApp) {
            app.onCreate();
        }
        closedApp = null;
        // a device's shared storage is mounted (Robolectric starts with it removed)
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A device's storage stays where it is, and the app's classes keep the folders they saw first (FileDWorker's
        // static final paths); Robolectric gives each test a storage of its own, so the host keeps that first one.
        Path storage = Path.of(kr.pelvomex.k_messenger.socket.file.FileDWorker.COOLCHAT_FILE_PATH).getParent();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        // and the public folders (Download, Pictures, ...) lie in it, as on a device
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Android creates a bound service on the first bind (BIND_AUTO_CREATE); Robolectric doesn't, so the
        // service that the app's screens bind is created up front.
        startService(new Intent(app, kr.pelvomex.k_messenger.service.ChattingService.class), false);
        updateTasks();
    }

    /** Starts the app as the home screen does: the launcher activity that the manifest names. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    /** Starts an activity from outside the app (a notification, another app's share). */
    public Activity launch(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(new ShadowActivity.IntentForResult(intent, -1), null);
        pump();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        return type.isInstance(top) ? (T) top : null;
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (Entry entry : stack) {
            list.add(entry.activity());
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** One turn of the host: what the app asked for is done, and the main looper runs for the time that passed. */
    public void pump() {
        settle();
        long now = System.nanoTime();
        long elapsed = Math.max(1, Math.min(500, (now - lastPump) / 1_000_000));
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
        settle();
    }

    /** Runs the host until the condition gives a value (not null, not false), or fails after the timeout. */
    public <T> T waitFor(String what, long timeoutMillis, Supplier<T> condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public <T extends Activity> T waitForTop(Class<T> type, long timeoutMillis) {
        return waitFor(type.getSimpleName() + " on top", timeoutMillis, () -> top(type));
    }

    /** Runs the host for about the given time (for work that has no visible end). */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Answers the last intent sent to another app that waits for a result, as that app would. */
    public void answerOutside(int resultCode, Intent data) {
        for (int i = outside.size() - 1; i >= 0; i--) {
            ShadowActivity.IntentForResult request = outside.get(i);
            Activity caller = outsideCallers.remove(request);
            if (request.requestCode >= 0 && caller != null) {
                shadowOf(caller).callOnActivityResult(request.requestCode, resultCode, data);
                pump();
                return;
            }
        }
        throw new AssertionError("no outside request waits for a result");
    }

    /**
     * The user leaves the app (home button) and comes back after the given time: the top activity is paused and
     * stopped, the main looper's clock moves on by that time at once, and the activity is restarted and resumed.
     */
    public void leaveAndReturn(long millis) {
        Entry entry = stack.get(stack.size() - 1);
        entry.controller.pause().stop();
        entry.resumed = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run(300);
        entry.controller.restart().resume();
        entry.resumed = true;
        pump();
    }

    /** The texts of the visible TextViews under the view (the view included), in layout order; empty ones left out. */
    public static List<String> texts(android.view.View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return texts;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Presses back on the top activity. */
    public void back() {
        Activity top = top();
        if (top != null) {
            top.onBackPressed();
            pump();
        }
    }

    /** Ends the run: the activities and services are destroyed as Android does when the task is removed. */
    @Override
    public void close() {
        // what the app already posted runs first, as on a device whose looper keeps going
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            try {
                if (entry.resumed) {
                    entry.controller.pause();
                }
                entry.controller.stop().destroy();
            } catch (RuntimeException e) {
                // an activity that fails while being torn down doesn't stop the others
            }
        }
        stack.clear();
        kr.pelvomex.k_messenger.service.ChattingService chatting = service(kr.pelvomex.k_messenger.service.ChattingService.class);
        if (chatting != null) {
            chatting.disconnect();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                // as above
            }
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
        resetStatics();
        closedApp = app;
    }

    /**
     * Ends the "process": the app's and its libraries' static state goes back to what a new process has, so that
     * the next test starts the app afresh (Robolectric keeps classes, and so statics, from test to test).
     * A Robolectric test that starts the app's components without a Host calls this after it.
     */
    public static void resetStatics() {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        kr.pelvomex.k_messenger.db.helper.DatabaseHelper.destroy();
        kr.pelvomex.k_messenger.db.helper.EnterpriseInfoDatabaseHelper.destroy();
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) getStatic(android.support.v4.content.FileProvider.class, "sCache")).clear();
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        // a click turns ButterKnife's clicks off until the main looper runs its re-enable, which a test's end drops
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        setStatic(kr.pelvomex.k_messenger.util.ChatUtils.class, "inRoomKey", -1L);
        setStatic(kr.pelvomex.k_messenger.util.ChatUtils.class, "chatroomActivity", null);
        setStatic(kr.pelvomex.k_messenger.ui.service.ImageLoaderService.class, "INSTANCE", null);
        setStatic(kr.pelvomex.k_messenger.ui.service.ImageLoaderService.class, "profileImageHashMap", null);
        setStatic(kr.pelvomex.k_messenger.socket.FileDService.class, "INSTANCE", null);
        setStatic(kr.pelvomex.k_messenger.notification.CoolchatNotiManager.class, "instance", null);
        setStatic(kr.pelvomex.k_messenger.ui.service.ExportService.class, "instance", null);
        setStatic(kr.pelvomex.k_messenger.ui.service.ResendMsgService.class, "instance", null);
        setStatic(kr.pelvomex.k_messenger.db.Manager.ChatDBManager.class, "instance", null);
        setStatic(kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager.class, "progressDlg", null);
        setStatic(kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager.class, "simpleToast", null);
        setStatic(kr.pelvomex.k_messenger.ui.widget.dialog.DialogManager.class, "chatPushToast", null);
        setStatic(kr.pelvomex.k_messenger.ui.service.ActionbarService.class, "mActivity", null);
        setStatic(kr.pelvomex.k_messenger.fragment.MessageListFragment.class, "MSG_LIST_CUR_TYPE", 0);
        setStatic(kr.pelvomex.k_messenger.fragment.MessageListFragment.class, "SEARCH_CUR_TYPE", 10);
        setStatic(kr.pelvomex.k_messenger.socket.chat.packet.ChatPacketHelper.class, "userData", null);
        setStatic(kr.pelvomex.k_messenger.service.ChattingService.class, "isConnected", false);
        setStatic(kr.pelvomex.k_messenger.data.GroupMapHolder.class, "groupTreeData", null);
        setStatic(kr.pelvomex.k_messenger.data.GroupMapHolder.class, "memberList", null);
        Class<?> local = kr.pelvomex.k_messenger.application.LocalDataManager.class;
        setStatic(local, "authData", null);
        setStatic(local, "secretKeyDataHashMap", null);
        setStatic(local, "memSocketSessionId", null);
        setStatic(local, "address", null);
        setStatic(local, "serverNum", -1);
        setStatic(local, "presenceList", new ArrayList<>());
        setStatic(local, "tryReconnCnt", 0);
        setStatic(local, "chatServerIp", null);
        setStatic(local, "chatServerPort", 0);
        setStatic(local, "thirdParty", false);
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no static " + type.getName() + "." + name, e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no static " + type.getName() + "." + name, e);
        }
    }

    private void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands the started activities back last first; Android starts them in order
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);
            }
            for (ShadowActivity.IntentForResult next : started) {
                start(next, top());
                changed = true;
            }
            for (Entry entry : new ArrayList<>(stack)) {
                if (stack.contains(entry) && entry.activity().isFinishing()) {
                    finish(entry);
                    changed = true;
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service, true);
                changed = true;
            }
            changed |= answerPermissions();
        }
    }

    private void start(ShadowActivity.IntentForResult request, Activity caller) {
        Intent intent = request.intent;
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            outside.add(request);
            if (caller != null) {
                outsideCallers.put(request, caller);
            }
            return;
        }
        Class<? extends Activity> type = activityClass(component.getClassName());
        int launchMode = launchMode(component);
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            Entry existing = null;
            for (Entry entry : stack) {
                if (entry.activity().getClass() == type) {
                    existing = entry;
                }
            }
            if (existing != null) {
                while (stack.get(stack.size() - 1) != existing) {
                    remove(stack.get(stack.size() - 1), false);
                }
                if (singleTop) {
                    newIntent(existing, intent);
                    return;
                }
                remove(existing, false);
            }
        } else if (singleTop && top() != null && top().getClass() == type) {
            newIntent(stack.get(stack.size() - 1), intent);
            return;
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent), request.requestCode, caller);
        stack.add(entry);
        entry.controller.setup();
        if (below != null && stack.contains(below)) {
            below.controller.stop();
        }
        updateTasks();
    }

    private void newIntent(Entry entry, Intent intent) {
        if (entry.resumed) {
            entry.controller.pause();
        }
        entry.controller.newIntent(intent);
        entry.controller.resume();
        entry.resumed = true;
        updateTasks();
    }

    private void finish(Entry entry) {
        remove(entry, true);
    }

    /** Takes an activity off the stack, hands its result to the one that asked for it and resumes the next one. */
    private void remove(Entry entry, boolean resumeBelow) {
        boolean wasTop = stack.get(stack.size() - 1) == entry;
        stack.remove(entry);
        if (entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (wasTop && resumeBelow && below != null) {
            below.controller.restart();
            deliverResult(entry);
            below.controller.resume();
            below.resumed = true;
        } else {
            deliverResult(entry);
        }
        entry.controller.stop().destroy();
        updateTasks();
    }

    private void deliverResult(Entry finished) {
        if (finished.requestCode >= 0 && finished.resultTo != null && !finished.resultTo.isDestroyed()) {
            ShadowActivity shadow = shadowOf(finished.activity());
            shadowOf(finished.resultTo).callOnActivityResult(finished.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    private void startService(Intent intent, boolean command) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Class<? extends Service> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            // the one service that the app binds; a started-only service (an IntentService) has no binder to hand out
            android.os.IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
        if (command) {
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Answers each new permission request as a user who allows it. */
    private boolean answerPermissions() {
        boolean answered = false;
        for (Entry entry : stack) {
            ShadowActivity.PermissionsRequest request = shadowOf(entry.activity()).getLastRequestedPermission();
            if (request != null && !handledPermissionRequests.contains(request)) {
                handledPermissionRequests.add(request);
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                entry.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                answered = true;
            }
        }
        return answered;
    }

    /** The running task that ActivityManager.getRunningTasks reports: this app's top activity, or the home screen. */
    private void updateTasks() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        Activity top = top();
        task.topActivity = top != null ? top.getComponentName() : new ComponentName("com.android.launcher", "com.android.launcher.Home");
        task.baseActivity = task.topActivity;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private int launchMode(ComponentName component) {
        try {
            return app.getPackageManager().getActivityInfo(component, 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private static Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("the manifest names a missing activity: " + name, e);
        }
    }
}
