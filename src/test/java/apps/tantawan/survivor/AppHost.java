package apps.tantawan.survivor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.Constant;

import com.appodeal.ads.Appodeal;
import com.squareup.picasso.PicassoProvider;

import adminpanel.AdminPanel;

/**
 * The host's part that Robolectric leaves out: it creates the activities and services the app
 * asks the system to start, lists the running services, hands broadcasts to the manifest's
 * receivers, and runs the main looper (and its clock) while the app waits on the admin-panel
 * stand-in.
 */
public final class AppHost {

    public static final List<Activity> activities = new ArrayList<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the admin-panel stand-in with its usual data, and clears what a test before left in
     * the app's statics (Robolectric resets only Android's state between tests).
     */
    public static void reset() throws ReflectiveOperationException {
        // Robolectric resets only Android's state, so the app's statics are cleared here by hand.
        Constant.item_radio.clear();
        Constant.position = 0;
        Constant.is_playing = false;
        Constant.simpleExoPlayer = null;
        FragmentSong.adapterRadio = null;
        Appodeal.shown.clear();
        // Cleared by reflection. Otherwise ad types initialized in one test would stay initialized
        // in the next.
        Field adTypes = Appodeal.class.getDeclaredField("initializedTypes");
        adTypes.setAccessible(true);
        adTypes.setInt(null, 0);
        // Clears RadioPlayerService's static instance so the previous test's service is not seen.
        Field service = RadioPlayerService.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, null);
        AdminPanel.start();
        AdminPanel.load("stubs/admin-panel/data.json");
        // Registers Picasso's provider under the app's authority, so Picasso.get() has a context
        // under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class, "apps.tantawan.survivor.com.squareup.picasso");
        activities.clear();
        services.clear();
    }

    /**
     * Stops what a test leaves running: its player's loading is released and its AsyncTasks are
     * let finish, so none of them posts into the next test.
     */
    public static void finish() throws InterruptedException {
        if (Constant.simpleExoPlayer != null) Constant.simpleExoPlayer.release();
        CountDownLatch drained = new CountDownLatch(1);
        // A marker task queued behind the AsyncTasks on the serial executor. Once it runs, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // Waits at most 20 s. A timeout is not reported.
        drained.await(20, TimeUnit.SECONDS);
    }

    /** Makes the admin panel serve its usual data with the JSON text `from` replaced by `to`. */
    public static void serve(String from, String to) throws IOException {
        // The original file is read on every call, so earlier replacements do not stack.
        String data = new String(Files.readAllBytes(Paths.get("stubs/admin-panel/data.json")), StandardCharsets.UTF_8);
        // Fails rather than serving unchanged data when the text is absent.
        if (!data.contains(from)) throw new AssertionError("data.json has no " + from);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        AdminPanel.load(file.getPath());
    }

    /** MainActivity launched as the splash opens it, once its Songs tab has rows. */
    public static MainActivity openMain() {
        MainActivity main = launch(MainActivity.class, null);
        // Waits on the adapter the Songs tab publishes statically. run(100) then gives posted work
        // a little more looper time.
        until(() -> FragmentSong.adapterRadio != null && FragmentSong.adapterRadio.getItemCount() > 0);
        run(100);
        return main;
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller.get());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T last(Class<T> cls) {
        // Searched newest first, so the latest launch of the class is returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) return (T) activities.get(i);
        }
        return null;
    }

    public static Service service(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : controller.get();
    }

    /** Runs the main looper for the given time of its clock, doing the host's part meanwhile. */
    public static void run(long millis) {
        // Measured on the looper's clock, which only idleFor moves, in 10 ms steps.
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end) step(10);
    }

    /**
     * Runs until the condition holds, the looper's clock keeping pace with real time as the app
     * waits on other threads; fails after 20 s.
     */
    public static void until(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > 20000) throw new AssertionError("timed out waiting");
            // Advances the looper by the real time since the last step, so delays posted by the
            // app elapse as they would on a device.
            step(now - last);
            last = now;
        }
    }

    private static void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host();
        try {
            // A short real sleep lets network and AsyncTask threads progress between steps.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates the app's own activities and services that were asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void host() {
        Intent intent;
        // Only the app's own classes are created. Other intents, such as the home screen, are
        // taken off the queue and dropped.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            Class<?> cls = ownClass(intent);
            if (cls != null) launch((Class<Activity>) cls, intent);
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) ownClass(intent);
            if (cls == null) continue;
            ServiceController<? extends Service> controller = services.get(cls);
            // One controller per service class. A second start reuses it, as the system does with
            // a running service.
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // Each start gets a new, increasing start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) destroy(ownClass(intent));
        // Iterates over a copy because destroy removes entries from the map.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) destroy(cls);
        }
        // Published to ActivityManager, so the app's running-service checks see exactly the
        // services alive here.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Hands a broadcast to the app's manifest receiver that it names, then runs the looper. */
    public static void deliver(Intent intent) {
        // A new receiver instance for each broadcast. An intent naming no app class makes ownClass
        // return null, and this throws NullPointerException.
        try {
            ((BroadcastReceiver) ownClass(intent).getDeclaredConstructor().newInstance()).onReceive(app(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        run(50);
    }

    /** Runs a view's settling animation (drawer, sliding panel), which only drawing moves on. */
    public static void settle(View view) {
        // 60 frames of 16 ms, about one second. Each computeScroll moves the scroller one frame.
        for (int i = 0; i < 60; i++) {
            run(16);
            view.computeScroll();
        }
    }

    private static void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) controller.destroy();
    }

    private static Class<?> ownClass(Intent intent) {
        // Intents without a component, or naming a class outside the app's package, give null.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith("apps.tantawan.survivor")) {
            return null;
        }
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the text views under a view that are on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides all its children too.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Only non-empty text that is at least partly on screen counts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
