/*
 * Stand-in for the part of the Android system that Robolectric does not play: creating the app's own
 * service when the app binds to it, and running onStartCommand when the app starts it. On a device,
 * MainApplication.bindService makes the system create ForegroundService and hand its binder to
 * onServiceConnected, and the startService there runs ForegroundService.onStartCommand, which builds
 * new MainService(this).getBinder() on the Mono stand-in (DriverService). Used by tests and the app-start run.
 */
package stubs.mono;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {
    private static final Map<Application, Map<ComponentName, ServiceController<? extends Service>>> services =
            new WeakHashMap<>();

    private ServiceHost() {
    }

    /** Creates the service, so that a bindService to it connects with the binder its onBind returns. */
    public static synchronized <T extends Service> T provide(Application app, Class<T> serviceClass) {
        ComponentName name = new ComponentName(app, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.computeIfAbsent(app, a -> new HashMap<>()).put(name, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent(app, serviceClass)));
        return controller.get();
    }

    /** Runs onStartCommand, in order, for each startService the app made to a provided service. */
    public static synchronized void deliverStarts(Application app) {
        Map<ComponentName, ServiceController<? extends Service>> provided = services.get(app);
        int startId = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = provided == null ? null : provided.get(intent.getComponent());
            if (controller != null) controller.withIntent(intent).startCommand(0, ++startId);
        }
    }
}
