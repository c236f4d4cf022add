/*
 * Plays the Android system around the app under Robolectric. It keeps a back stack of screens, a
 * map of running services keyed by class name, and the screen that is waiting for VPN consent.
 * Each pump turn first advances the main looper. It then turns the app's start requests into shown
 * screens, logged browser visits or a pending consent. After that it starts and stops services and
 * removes finishing screens, passing each finishing screen's result to the one below. Screens
 * opened by launch carry request code -1, so only screens started with a code of 0 or more send a
 * result back. Start requests are read through the last activity given to show, so none are
 * handled before the first launch.
 */
package ru.quarezo.privacydot.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.service.quicksettings.TileService;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does the Android system's part for the app under Robolectric: it runs the main looper, creates
 * the activities and services that the app starts, destroys those that it stops or finishes,
 * delivers activity results, plays the VPN consent dialog and binds the quick-settings tile.
 */
public class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The front screen is the deque's head: push and peek both work on its first element.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /**
     * Keyed by the service's class name, so a second start of the same class reuses the instance
     * and only calls onStartCommand again.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Data URIs of VIEW intents without a component, in the order the app sent them; the getter
     * returns this list itself.
     */
    private final List<String> browserOpened = new ArrayList<>();
    private final Consumer<String> log;
    /**
     * The screen that was in front when the consent intent was seen; null while no consent dialog
     * is open.
     */
    private Screen consentAskedBy;
    /**
     * The last activity given to show, kept even after it is destroyed, because any activity's
     * shadow reads the app-wide started-activity list.
     */
    private Activity anyActivity;

    /**
     * One back-stack entry: the controller that drives the activity's lifecycle and the request
     * code it was opened with, -1 when no result is wanted.
     */
    static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public AndroidHost(Consumer<String> log) {
        this.log = log;
    }

    /**
     * Shows the first screen with request code -1, so finishing it never delivers a result. One
     * pump turn then handles whatever onCreate or onResume started before the activity is
     * returned.
     */
    public <T extends Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        show(controller, -1);
        pump(Duration.ZERO);
        return controller.get();
    }

    /** The activity in front, or null when the app has no screen left. */
    public Activity current() {
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    public List<String> browserOpened() {
        return browserOpened;
    }

    public boolean consentAsked() {
        return consentAskedBy != null;
    }

    /** The person answers the VPN consent dialog. */
    public void answerConsent(boolean allow) {
        // Allowing makes later VpnService.prepare calls return null, as after consent on a device;
        // denying leaves the prepare result as it was.
        if (allow) {
            ShadowVpnService.setPrepareResult(null);
        }
        // Cleared before the result and the pump, so a consent that the app asks for again in
        // onActivityResult is recorded by that pump rather than wiped.
        Screen asker = consentAskedBy;
        consentAskedBy = null;
        if (asker != null) {
            // The asking screen gets RESULT_OK or RESULT_CANCELED with an empty intent, as the
            // system dialog would return.
            shadowOf(asker.controller.get()).receiveResult(new Intent(), allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        pump(Duration.ZERO);
    }

    /** Runs the main looper for about the given time, doing the system's part as it goes. */
    public void pump(Duration duration) {
        // The test sits at the loop's end, so a zero duration still runs one turn. For 300 ms
        // there are at most about six turns, each advancing the looper's clock 50 ms and then
        // sleeping 50 ms of real time so work on other threads can progress.
        long end = System.nanoTime() + duration.toNanos();
        do {
            // Runs posted and delayed tasks that fall due within 50 ms of looper time before the
            // handlers look at what the app requested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Starts are handled before finishes. A screen that started another and finished in
            // the same turn is then already covered, and is removed from beneath the new screen
            // without resuming anything.
            handleStartedActivities();
            handleServices();
            handleFinishedActivities();
            // Runs what the handlers' lifecycle calls posted, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() < end) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and stops pumping early.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (System.nanoTime() < end);
    }

    /** The process ends: every screen and service is destroyed. */
    public void shutdown() {
        // Screens go from front to back, each paused, stopped and destroyed.
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> controller = screens.pop().controller;
            controller.pause().stop().destroy();
        }
        // Iterates a copy of the names because destroy removes entries from the map.
        for (String name : new ArrayList<>(services.keySet())) {
            destroy(name);
        }
    }

    /** Creates and binds the quick-settings tile the way the system UI does. */
    public <T extends TileService> T bindTile(Class<T> tileClass) {
        // The tile stays outside the service map, so pump's stop handling never destroys it. It
        // gets its Tile only at bind, since DeviceTileShadow returns null from getQsTile until
        // then.
        T tile = Robolectric.buildService(tileClass).create().get();
        ((DeviceTileShadow) Shadow.extract(tile)).bind();
        tile.onStartListening();
        return tile;
    }

    private ShadowApplication shadowApplication() {
        return shadowOf(application);
    }

    /**
     * Drains every start the app made since the last turn. An explicit component opens a screen
     * with its request code, and a VIEW intent is logged as a browser visit. The very intent
     * object that VpnService.prepare now returns marks the front screen as waiting for consent.
     * Any other intent is dropped.
     */
    private void handleStartedActivities() {
        // The started-activity lists are the app's, kept by Robolectric's instrumentation: any
        // activity's shadow reads them, a destroyed one too.
        ShadowActivity.IntentForResult started;
        while (anyActivity != null && (started = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() != null) {
                open(intent, started.requestCode);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                browserOpened.add(String.valueOf(intent.getData()));
                log.accept("[browser] opens " + intent.getData());
            } else if (VpnService.prepare(application) == intent) {
                consentAskedBy = screens.peek();
                log.accept("[system] VPN consent: the app asks to set up a VPN connection (answer: allow or deny)");
            }
        }
        shadowApplication().clearNextStartedActivities();
    }

    /** As on a device, an activity that finishes in onCreate is destroyed without being shown. */
    private void show(ActivityController<? extends Activity> controller, int requestCode) {
        // Set before create, so starts made in onCreate can be read through this activity even
        // when it finishes and is destroyed just below.
        anyActivity = controller.get();
        controller.create();
        if (controller.get().isFinishing()) {
            controller.destroy();
            return;
        }
        // Order as on a device: the covered screen pauses, the new one runs up to resumed and
        // visible, and only then is the covered one stopped.
        Screen covered = screens.peek();
        if (covered != null) {
            covered.controller.pause();
        }
        controller.start().postCreate(null).resume().visible();
        screens.push(new Screen(controller, requestCode));
        if (covered != null) {
            covered.controller.stop();
        }
    }

    /**
     * The class is loaded by the name in the intent's component; a name with no class is logged
     * and no screen opens.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            show(Robolectric.buildActivity(activityClass, intent), requestCode);
        } catch (ClassNotFoundException e) {
            log.accept("[system] no activity " + intent.getComponent());
        }
    }

    /**
     * Walks a copy because screens are removed while looping. Only a finishing front screen
     * pauses, hands its result down and brings back the screen below. A finishing screen further
     * down is only stopped and destroyed.
     */
    private void handleFinishedActivities() {
        for (Screen screen : new ArrayList<>(screens)) {
            if (!screen.controller.get().isFinishing()) {
                continue;
            }
            boolean wasFront = screen == screens.peek();
            screens.remove(screen);
            if (wasFront) {
                screen.controller.pause();
                if (!screens.isEmpty()) {
                    Screen back = screens.peek();
                    // Only screens opened with a request code of 0 or more answer; the finished
                    // screen's own start intent is passed as the request, with its result code and
                    // data.
                    if (screen.requestCode >= 0) {
                        ShadowActivity finished = shadowOf(screen.controller.get());
                        shadowOf(back.controller.get()).receiveResult(screen.controller.getIntent(), finished.getResultCode(), finished.getResultIntent());
                    }
                    // The back screen was stopped when it was covered, so restart then resume
                    // brings it to the front again.
                    back.controller.restart().resume();
                }
            }
            screen.controller.stop().destroy();
        }
    }

    /**
     * Creates a service on its first start and calls onStartCommand on every start, always with
     * flags 0 and start id 1. Both stopService and stopSelf end in destroy, which drops the entry,
     * so a later start builds a fresh instance.
     */
    private void handleServices() {
        Intent intent;
        while ((intent = shadowApplication().getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            try {
                if (service == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
                    service = Robolectric.buildService(serviceClass, intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                log.accept("[system] no service " + name);
            }
        }
        while ((intent = shadowApplication().getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        // A copy, since destroy removes entries from the map during the loop.
        for (Map.Entry<String, Service> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue()).isStoppedBySelf()) {
                destroy(entry.getKey());
            }
        }
    }

    /**
     * Unknown names are ignored, so stopping a service that never started does nothing.
     */
    private void destroy(String name) {
        Service service = services.remove(name);
        if (service != null) {
            service.onDestroy();
        }
    }
}
