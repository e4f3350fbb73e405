package com.mivorio.dev662530.app842556;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: plays the part of the system for the app's services under Robolectric. Services are
 * created on first use, bound clients get their binders, and started intents are delivered.
 */
final class AppHost {
    private static final Map<String, Service> services = new HashMap<>();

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
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(new Intent()));
            }
        }
        return (T) service;
    }

    /** Readies the services that screens bind to; call before a screen starts. */
    static void start() {
        services.clear();
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** Delivers every started-service intent and runs the main looper until all is quiet. */
    @SuppressWarnings("unchecked")
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, round);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
