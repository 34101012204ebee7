/*
 * Stand-in for the device's part of the app's start that Robolectric leaves out. Each start is a new
 * process (no Koin context left from an earlier test), the device has its ANDROID_ID and plays the
 * app's sound clips (RawMedia), Firebase's SessionLifecycleService answers the bind Firebase makes
 * (ServiceHost; Robolectric would connect it with no binder), and before the
 * manifest's Application gets onCreate the system creates the content providers of the merged manifest, highest
 * initOrder first (androidx.startup's InitializationProvider runs SharedPreferencesInitializer there,
 * FirebaseInitProvider sets up Firebase). Robolectric creates a provider only when a ContentResolver
 * first reaches it, so this shadow, registered in src/test/resources/robolectric.properties, creates
 * them and then runs MainApplication.onCreate as written. (The class is named, not imported, so the
 * shadow is harmless while MainApplication is still kept out of the build.)
 */
package stubs.host;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import org.koin.core.context.GlobalContext;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.mono.ServiceHost;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(className = "com.ralvirex.driverapp.MainApplication", isInAndroidSdk = false)
public class ShadowMainApplication extends ShadowApplication {
    @RealObject
    private Application app;

    @Implementation
    public void onCreate() throws Exception {
        GlobalContext.INSTANCE.stopKoin();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    Long.toHexString(new SecureRandom().nextLong()));
        }
        RawMedia.register(app);
        ServiceHost.provide(app, Class.forName("com.google.firebase.sessions.SessionLifecycleService")
                .asSubclass(android.app.Service.class));
        ProviderInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        List<ProviderInfo> providers = new ArrayList<>(Arrays.asList(declared == null ? new ProviderInfo[0] : declared));
        providers.sort((a, b) -> Integer.compare(b.initOrder, a.initOrder));
        for (ProviderInfo info : providers) {
            if (!info.enabled) continue;
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class))
                    .create(info);
        }
        reflector(MainApplicationReflector.class, app).onCreate();
    }

    @ForType(className = "com.ralvirex.driverapp.MainApplication")
    interface MainApplicationReflector {
        @Direct
        void onCreate();
    }
}
