package apps.tantawan.survivor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.Constant;

import com.appodeal.ads.Appodeal;
import com.squareup.picasso.PicassoProvider;

import adminpanel.AdminPanel;

/**
 * The host's part that Robolectric leaves out: it creates the activities and services the app
 * asks the system to start, and runs the main looper (and its clock) while the app waits on the
 * admin-panel stand-in.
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
        Constant.item_radio.clear();
        Constant.position = 0;
        Constant.is_playing = false;
        Constant.simpleExoPlayer = null;
        FragmentSong.adapterRadio = null;
        Appodeal.shown.clear();
        Field service = RadioPlayerService.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, null);
        AdminPanel.start();
        AdminPanel.load("stubs/admin-panel/data.json");
        Robolectric.setupContentProvider(PicassoProvider.class, "apps.tantawan.survivor.com.squareup.picasso");
        activities.clear();
        services.clear();
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller.get());
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T last(Class<T> cls) {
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
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end) step();
    }

    /** Runs until the condition holds; fails after 20 s of real time. */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        host();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates the app's own activities and services that were asked for since the last call. */
    @SuppressWarnings("unchecked")
    public static void host() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            Class<?> cls = ownClass(intent);
            if (cls != null) launch((Class<Activity>) cls, intent);
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) ownClass(intent);
            if (cls == null) continue;
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) destroy(ownClass(intent));
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) destroy(cls);
        }
    }

    private static void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) controller.destroy();
    }

    private static Class<?> ownClass(Intent intent) {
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
        if (view.getVisibility() != View.VISIBLE) return out;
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
