package com.obmeren.badshahheartless;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of the Android host that Robolectric leaves to the test: it keeps one live instance of
 * each started service and hands it the intents the app starts it with (an IntentService's work
 * runs at once), binds AudioService, and runs the main looper.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        audioService = (AudioService) service(AudioService.class);
        Intent bind = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), audioService.onBind(bind));
    }

    private Service service(Class<?> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            services.put(cls, service);
        }
        return service;
    }

    /** Delivers the started services' intents and runs the main looper until both are idle. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            try {
                Service service = service(Class.forName(component.getClassName()));
                if (service instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("cannot start " + component, e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds; background tasks finish on their own threads. */
    void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        for (run(); !condition.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
