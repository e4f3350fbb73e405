package com.mivorio.dev662530.app842556;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: plays the part of the system for the app's services under Robolectric. Services are
 * created on first use, bound clients get their binders, and started intents are delivered.
 */
final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    /** Workers of IntentServices that were stopped while an intent ran; it still ends. */
    private static final java.util.List<Thread> ending = new java.util.ArrayList<>();
    /** The start id of the last intent each service was given; ids never repeat. */
    private static final Map<Service, Integer> lastStartId = new HashMap<>();
    private static int nextStartId = 1;

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            Application app = RuntimeEnvironment.getApplication();
            ComponentName name = new ComponentName(app, type);
            if (type == AudioService.class) {
                // The screens bind it with several actions; Robolectric takes one default binder.
                shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
            } else {
                // The screens bind the cache service with its START action.
                Intent bind = new Intent("com.mivorio.dev662530.app842556.AudioCache.action.START", null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(new Intent()));
            }
        }
        return (T) service;
    }

    /** A fresh start of the app's process: no cache map in memory, new services for the screens to bind. */
    static void start() {
        stop();
        AudioCacheService.putCacheMap(AudioCacheMap.SHARED_FILE, null);
        // LocalBroadcastManager is a process-wide singleton: a new one, so no receiver of an earlier test hears this one.
        try {
            Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        services.clear();
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /**
     * Delivers every started-service intent and waits until the main looper and every IntentService's
     * worker are idle, so that all work and broadcasts are done.
     */
    static void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = deliver();
            if (!idleWorkers() && !delivered) {
                return;
            }
            // An IntentService that has handled its last intent stops itself: it is destroyed, as the
            // system would; the next intent makes a new one.
            for (Service service : new java.util.ArrayList<>(services.values())) {
                if (service instanceof IntentService && lastStartId.get(service) != null
                        && shadowOf(service).getStopSelfId() == lastStartId.get(service)) {
                    end(service);
                }
            }
        }
    }

    /**
     * Ends the services' work at the end of a test: the workers finish and what they broadcast is
     * delivered while the test's app is still there, so none of it runs into the next test.
     */
    static void stop() {
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                worker(service).quitSafely();
                ending.add(worker(service).getThread());
            }
        }
        services.clear();
        lastStartId.clear();
        idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the started-service intents to their services without waiting for the work; true if any. */
    @SuppressWarnings("unchecked")
    static boolean deliver() {
        Application app = RuntimeEnvironment.getApplication();
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            Service service;
            try {
                service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            int startId = nextStartId++;
            lastStartId.put(service, startId);
            int stoppedWith = shadowOf(service).getStopSelfId();
            setStopped(service, false);
            service.onStartCommand(intent, 0, startId);
            // stopSelf() (a cancel) stops the service at once: its queue goes with it, the running intent ends.
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == stoppedWith) {
                end(service);
            }
        }
        return delivered;
    }

    private static void end(Service service) {
        ending.add(worker(service).getThread());
        service.onDestroy();
        services.values().remove(service);
        lastStartId.remove(service);
    }

    private static void setStopped(Service service, boolean stopped) {
        try {
            Field field = org.robolectric.shadows.ShadowService.class.getDeclaredField("selfStopped");
            field.setAccessible(true);
            field.set(shadowOf(service), stopped);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper worker(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the IntentServices' workers; true if any had work. */
    private static boolean idleWorkers() {
        boolean worked = false;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                Looper looper = worker(service);
                worked |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }
        for (Thread thread : ending) {
            try {
                thread.join(30000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            worked = true;
        }
        ending.clear();
        return worked;
    }
}
