package com.garvalio.badbny;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part that Robolectric leaves out: it creates each service the app starts, once,
 * hands it every intent the app started it with, and waits for the work that follows.
 */
class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * The newest start id handed to each service, compared with its stopSelf id in run.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * One counter for all services, so ids are unique and rising: the first three starts get 1, 2
     * and 3, whatever their services.
     */
    private int startId;

    /**
     * The services given here are created at once and their binders handed to bindService, as
     * Android does for a bind with BIND_AUTO_CREATE.
     */
    @SafeVarargs
    ServiceHost(Class<? extends Service>... bindable) throws ReflectiveOperationException {
        // Each test is a new process: the support library's process-wide LocalBroadcastManager
        // starts with no receivers, so no service of an earlier test hears this one's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTasks run at once on the thread that starts them; their results still land on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Class<? extends Service> cls : bindable) {
            bound.add(cls.getName());
            // Bound services are created here, before any start, so later starts reach this same
            // instance.
            Service service = controller(cls.getName()).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                    service.onBind(new Intent(app, cls)));
        }
    }

    /**
     * Builds and creates a service on first use and keeps it until run destroys it; a later start
     * then builds a new one. A class that cannot be found fails the test.
     */
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Records, in order, the app's local broadcasts of these names, prefix followed by name.
     */
    List<Intent> listen(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Broadcasts that carry the default category still match; those with no category match
        // anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Filled later, as the main looper delivers each broadcast.
        return received;
    }

    /**
     * Tells NetworkChecker, as Android does, whether the active network is connected.
     */
    void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Called directly rather than broadcast, so the state changes at once without idling a
        // looper.
        new NetworkChecker().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S get(Class<S> cls) {
        return (S) controller(cls.getName()).get();
    }

    /**
     * Hands the next recorded start to its service; false when none is left. bindService records
     * its intent among the started ones too, with no action: binding starts nothing, so it is
     * passed over.
     */
    boolean startNext() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String className = intent.getComponent().getClassName();
        // An action-less intent is taken as the bind only for a bound service; to any other
        // service it is a real start.
        if (intent.getAction() != null || !bound.contains(className)) {
            controller(className).withIntent(intent).startCommand(0, ++startId);
            lastStartId.put(className, startId);
        }
        return true;
    }

    /**
     * Runs every recorded start, and each one that follows from it, until the services' worker
     * threads and the main looper are idle and nothing is left to start. A service that stopped
     * itself after its last start is destroyed, as Android does.
     */
    void run() {
        do {
            while (startNext()) {
                // each recorded start is handed on
            }
            // Worker loopers are idled too, so IntentService work ends before the stop check.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Iterator<Map.Entry<String, ServiceController<? extends Service>>> running = services.entrySet().iterator();
            while (running.hasNext()) {
                Map.Entry<String, ServiceController<? extends Service>> service = running.next();
                // As on Android, only a stopSelf with the newest start id stops the service:
                // started with 4 and 7, stopSelf(4) leaves it running.
                if (lastStartId.getOrDefault(service.getKey(), -1) == shadowOf(service.getValue().get()).getStopSelfId()) {
                    service.getValue().destroy();
                    // Dropped so that a later start builds a fresh instance.
                    running.remove();
                }
            }
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * The looper of the last IntentService worker thread made under this name.
     */
    Looper worker(String name) {
        Looper worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The loop does not break, so a later match replaces an earlier one.
            if (looper.getThread().getName().equals("IntentService[" + name + "]")) {
                worker = looper;
            }
        }
        return worker;
    }

    /**
     * Runs the main looper and the recorded starts without waiting for the worker threads, until
     * the condition holds; for work that waits on the test.
     */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of wall time, since worker threads run on their own.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // One start per round, not all of them.
            startNext();
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the worker threads time to progress, as they are not idled here.
            Thread.sleep(10);
        }
    }
}
