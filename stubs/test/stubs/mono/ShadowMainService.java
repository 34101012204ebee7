/*
 * Stand-in for the managed side of the Java peer com.ralvirex.driverservice.MainService (the Xamarin/Mono
 * "DriverService" assembly): a Robolectric shadow of its native n_GetBinder / n_Shutdown, registered in
 * src/test/resources/robolectric.properties. The service itself is the stand-in DriverService.
 */
package stubs.mono;

import com.ralvirex.driverservice.IRalvirexService;
import com.ralvirex.driverservice.MainService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import ixvelor.RalvirexServiceBinder;

@Implements(value = MainService.class, isInAndroidSdk = false)
public class ShadowMainService {
    private RalvirexServiceBinder binder;

    @Implementation
    protected IRalvirexService n_GetBinder() {
        DriverService.get();
        if (binder == null) binder = new RalvirexServiceBinder();
        return binder;
    }

    @Implementation
    protected void n_Shutdown() {
        DriverService.get().shutdown();
    }

    @Resetter
    public static void reset() {
        DriverService.reset();
    }
}
