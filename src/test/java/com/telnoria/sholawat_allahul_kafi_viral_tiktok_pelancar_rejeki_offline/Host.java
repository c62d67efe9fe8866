package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, which records started services
 * but does not run them.  It runs each started service's intent on one instance per
 * service class, hands bound clients AudioCacheService's binder, and runs the services'
 * worker threads and AsyncTasks until all the work is done.
 */
final class Host {
    /**
     * One controller per service class, so every intent for a class reaches the same instance.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * AsyncTasks queued here run only inside run().
     */
    private static final PausedExecutorService background = new PausedExecutorService();
    /**
     * Shared by all services and never reset, so start IDs keep growing across Host.start calls.
     */
    private static int startId;

    private Host() {}

    /** Starts the app's process anew: no services running and no state in memory; files stay. */
    static void start() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        shadowOf(app()).clearStartedServices();
        // Clears the static cache maps so the new process loads its index from files.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1600416677_709fd0ed23_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1600417345_57313f8db6_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Creates AudioCacheService now and hands its binder to every bindService for it.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The running instance of a service, created on first use */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            if (controller.get() instanceof IntentService) {
                // Pausing the worker looper queues IntentService work until run() idles the
                // looper.
                shadowOf(workerLooper(controller)).pause();
            }
        }
        return (T) controller.get();
    }

    private static Looper workerLooper(ServiceController<?> controller) {
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    /** Runs the main thread, the started services, their workers and the AsyncTasks until none has work left. */
    static void run() {
        boolean busy;
        do {
            // Each pass runs the main thread, then pending starts, workers and AsyncTasks. It
            // repeats until a pass finds no work, since each step can queue more for the others.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true) {
                Class<? extends Service> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Robolectric records a bindService intent as started too: the app binds
                // AudioCacheService with a plain intent and starts it only with an action
                if (type != AudioCacheService.class || intent.getAction() != null) {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            }
            for (ServiceController<?> controller : services.values()) {
                if (controller.get() instanceof IntentService && !shadowOf(workerLooper(controller)).isIdle()) {
                    shadowOf(workerLooper(controller)).idle();
                    busy = true;
                }
            }
            busy |= background.runAll() > 0;
        } while (busy || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
