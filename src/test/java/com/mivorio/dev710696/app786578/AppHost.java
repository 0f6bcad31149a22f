/*
 * Stands in for the Android system around the app's services in Robolectric tests. The constructor
 * clears static state, creates AudioService and AudioCacheService at once through service(), and
 * registers their binders for three bind actions, so a screen opened later binds to those same
 * instances. The screen steps open, leave, comeBack and recreate each end in run(). run()
 * repeatedly idles the main looper, runs one queued AsyncTask or delivers one started service
 * intent, and stops when nothing is left. deliver() and await() track start ids per instance, so
 * an IntentService is destroyed only once its worker has handled its latest intent; after that,
 * service() builds a fresh instance.
 */
package com.mivorio.dev710696.app786578;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of Android for the app's services under Robolectric: one instance of each
 * service, binds answered with its binder, and started intents delivered to it.
 */
final class AppHost {
    static final String PACKAGE = "com.mivorio.dev710696.app786578";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class; destroy() removes the entry, so the next service() call
     * creates and onCreate()s a new instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * AsyncTask runnables queued by the executor set in the constructor, run oldest first, one per
     * round of runUntil().
     */
    private final List<Runnable> tasks = new ArrayList<Runnable>();
    /**
     * The start id of the latest intent each instance was handed; await() destroys an
     * IntentService only when its stopSelf id equals this value.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    /**
     * Counter shared by all services, so start ids only grow: the first delivered intent gets 1,
     * the next 2, whichever service it goes to.
     */
    private int startId;
    /**
     * Controller of the screen in front, or null after leave(); left keeps the last stopped one
     * for comeBack().
     */
    private ActivityController<? extends Activity> shown;
    private ActivityController<? extends Activity> left;

    AppHost() {
        // Robolectric keeps static state from test to test; a new process starts without it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both are cleared before the binds below create the services, so the new instances do not
        // find what the previous test left there.
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // AsyncTasks wait in a queue that run() works off, so a test sees their state between.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Reported as mounted so the app treats external storage as usable; the cache tests expect
        // downloads under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Each bind creates its service at once, so both services exist before any screen opens;
        // the two AudioService actions get binders from the same instance.
        bind(AudioService.class, "com.mivorio.dev710696.app786578.audio.action.START");
        bind(AudioService.class, "com.mivorio.dev710696.app786578.audio.action.PLAY");
        bind(AudioCacheService.class, "com.mivorio.dev710696.app786578.AudioCache.action.START");
    }

    /**
     * Builds and onCreate()s the service on first use; the unchecked cast holds because an entry
     * is only ever put under its own class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T)service;
    }

    void bind(Class<? extends Service> type, String action) {
        // Robolectric answers a bindService call whose intent matches this action and component
        // with the binder taken here from onBind.
        Intent intent = new Intent(action, null, app, type);
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
    }

    /**
     * Starts a screen from its launcher entry, as Android does, and runs what it starts. The
     * screen shown before is stopped, as the new one covers it.
     */
    Activity open(String screen, Intent extras) {
        try {
            // The screen is a simple class name in the app's package, such as one from screens();
            // any other name fails the test with an AssertionError.
            Class<? extends Activity> type = Class.forName(PACKAGE + "." + screen).asSubclass(Activity.class);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(PACKAGE, type.getName());
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Stopping the previous screen first means whatever its stop starts or unbinds is run
            // before the new screen is created.
            leave();
            // setup() takes the screen through create, start, postCreate, resume and visible, so
            // its binds and starts are already requested when run() follows.
            shown = Robolectric.buildActivity(type, intent).setup();
            run();
            return shown.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The screen shown is destroyed and made anew, as when the device turns.
     */
    Activity recreate() {
        // Precondition: a screen is shown; after leave() shown is null.
        shown.recreate();
        run();
        return shown.get();
    }

    /**
     * The user leaves the screen shown: it stops.
     */
    void leave() {
        if (shown != null) {
            // run() after the stop lets the services handle what the stop started or unbound.
            shown.pause().stop();
            left = shown;
            shown = null;
            run();
        }
    }

    /**
     * The user comes back to the screen last left.
     */
    Activity comeBack() {
        // Precondition: leave() has stopped a screen; left stays set, so repeated calls restart
        // the same controller.
        shown = left.restart().resume();
        run();
        return shown.get();
    }

    /**
     * The screens, as parameters of the tests that run on each.
     */
    static List<Object[]> screens() {
        // Each row is one test parameter: the simple class name of a screen that open() resolves
        // inside PACKAGE.
        return Arrays.asList(new Object[][] {{"Audio315351"}, {"Audio315353"}, {"Audio315354"}, {"Audio315356"}});
    }

    static int res(String type, String name) {
        // getIdentifier yields 0 when no resource of that type and name exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, PACKAGE);
    }

    static View row(Activity activity, int index) {
        // getChildAt counts laid-out rows from the first one on screen and gives null past the
        // last one.
        return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps a view, then lets the services and the main thread do what follows.
     */
    void click(View view) {
        view.performClick();
        run();
    }

    /**
     * Long-presses a track's row, picks the entry with the given title from its menu and runs
     * what follows.
     */
    void chooseContextEntry(Activity activity, int index, int titleRes) {
        pickContextEntry(activity, index, titleRes);
        run();
    }

    /**
     * Long-presses a track's row and picks the entry with the given title from its menu.
     */
    void pickContextEntry(Activity activity, int index, int titleRes) {
        row(activity, index).performLongClick();
        // The long press is expected to have shown an AlertDialog with a list; any other latest
        // dialog makes the cast fail.
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries match by their text, so the first entry with the same title wins;
            // performItemClick gets no view and uses the position as the id.
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /**
     * Delivers every started intent to its service until none is left, letting each service's
     * worker and the main thread finish what follows.
     */
    void run() {
        // null never equals a service class, so every intent is delivered and awaited.
        runUntil(null);
    }

    /**
     * Runs what is started until an intent for the given service comes up, hands it over and
     * returns the service without waiting for its work.
     */
    Service runUntil(Class<? extends Service> stopAt) {
        // The cap of 100 counts each queued task and each delivered intent; services that keep
        // starting each other end in the AssertionError below instead of looping forever.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Queued AsyncTasks go before started intents, and the main looper is idled before
            // every step so results posted back are handled first.
            if (!tasks.isEmpty()) {
                tasks.remove(0).run();
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            // Nothing queued and nothing started means the work is done; null also tells a caller
            // that stopAt never came up.
            if (intent == null) {
                return null;
            }
            Service service = deliver(intent);
            // The matching service is returned before await(), so a test can act while its worker
            // still holds the intent, as the cancel test does.
            if (service.getClass() == stopAt) {
                return service;
            }
            await(service);
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * Hands an intent to its service as Android does; an IntentService works on it in its own
     * thread. A service that stops itself is destroyed.
     */
    Service deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            // Cleared so that isStoppedBySelf() below reflects only this onStartCommand, not an
            // earlier stop.
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
            // A stop id equal to this start id is left for await(), which destroys an
            // IntentService only after its worker has run; any other self stop destroys the
            // service here.
            if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() != startId) {
                destroy(service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until an IntentService has done the work it was handed.
     */
    void await(Service service) {
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            // An instance no longer in services has been destroyed, so its worker thread is
            // joined, for at most 20 seconds, instead of having its looper idled.
            if (services.get(service.getClass()) != service) {
                try {
                    worker.getThread().join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                // Idling the worker's looper runs every intent handed to it so far.
                shadowOf(worker).idle();
                // After its last intent an IntentService stops itself.
                if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                    destroy(service);
                }
            }
        }
        // Whatever the worker posted to the main thread runs before await() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroy(Service service) {
        // Removing the entry first means a later service() call builds a new instance instead of
        // reusing the destroyed one.
        services.remove(service.getClass());
        service.onDestroy();
    }
}
