package net.mivorio.dev605967.app689120;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, which the system does on a device: each service that the app starts gets its
 * onStartCommand on the main thread, one instance per service while it runs, and an IntentService
 * then works through its queue on its own thread. AudioCacheService is created up front so that
 * a screen's bindService reaches it.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, IntentServiceController<?>> intentServices = new LinkedHashMap<>();
    final ServiceController<AudioCacheService> cacheService;
    private int startId;

    Host() {
        // One LocalBroadcastManager for the whole process: receivers of an earlier run must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.get().onBind(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Runs every service that was started, and what those start in turn, until nothing is left.
     */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        idleMain();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Deliver every start already asked for before the workers run, as the main thread would.
            do {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioCacheService.class) {
                    cacheService.withIntent(intent).startCommand(0, ++startId);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    IntentServiceController<?> controller = intentServices.get(type);
                    if (controller == null) {
                        controller = Robolectric.buildIntentService((Class<IntentService>) type, intent).create();
                        serviceLooper(controller.get()).pause();
                        intentServices.put(type, controller);
                    }
                    controller.get().onStartCommand(intent, 0, ++startId);
                } else {
                    throw new IllegalStateException("Not a service of the app: " + type);
                }
            } while ((intent = shadowOf(app).getNextStartedService()) != null);
            for (IntentServiceController<?> controller : new ArrayList<>(intentServices.values())) {
                serviceLooper(controller.get()).idle();
                idleMain();
                // The queue is done: the service stopped itself, and the system destroys it.
                controller.destroy();
                intentServices.values().remove(controller);
            }
            idleMain();
        }
    }

    /** Adds each local broadcast that matches the filter to the list. */
    static void recordBroadcasts(IntentFilter filter, List<Intent> into) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction());
        return actions;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static org.robolectric.shadows.ShadowLooper serviceLooper(Service service) {
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        return shadowOf(looper);
    }
}
