/*
 * Drives the GPS-only location service against Robolectric's location manager, with fine location
 * granted and the GPS provider enabled. start() files a single-update request, and one simulated
 * fix is emitted to JS as native-location-changed and kept as the last position, after which no
 * request is left. startSeriesLocation(5) files one repeating request, and resetToOnceLocation()
 * returns to a single-update request.
 */
package com.tellefen.android.wgt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import com.facebook.react.bridge.JavaOnlyMap;
import com.tellefen.android.wgt.ReactHost;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/** LocationGpsService, the public GPS-only twin over GPSLocationClient. */
@RunWith(RobolectricTestRunner.class)
public class LocationGpsServiceTest {

    @Test
    public void gpsFixReachesJsAndSeriesOrOnceSetTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ReactHost host = new ReactHost();
        // init ties the service to this host's React context, whose emitted events host.await
        // reads.
        LocationGpsService service = LocationGpsService.getInstance();
        service.init(host.context);

        service.start();
        // A maxUpdates of 1 marks a one-shot request.
        assertEquals(1, requests(locationManager).get(0).getMaxUpdates());
        locationManager.simulateLocation(location(30.2, 120.1));
        JavaOnlyMap changed = (JavaOnlyMap) host.await("native-location-changed");
        assertEquals(120.1, changed.getDouble("lon"), 0);
        assertEquals(30.2, service.getLastPosition().getLat(), 0);
        // Once the one fix has been delivered, the one-shot request is no longer registered.
        assertTrue(requests(locationManager).isEmpty());

        service.startSeriesLocation(5);
        // Seconds from JS become the request interval in milliseconds, so 5 becomes 5000.
        assertEquals(5000, requests(locationManager).get(0).getIntervalMillis());
        locationManager.simulateLocation(location(30.3, 120.2));
        locationManager.simulateLocation(location(30.4, 120.3));
        // The count of 3 includes the event from the earlier one-shot fix.
        host.await("native-location-changed", 3);
        // After two fixes there is still exactly one GPS request, so the series keeps the same
        // request rather than filing new ones.
        assertEquals(1, requests(locationManager).size());

        service.resetToOnceLocation();
        assertEquals(1, requests(locationManager).get(0).getMaxUpdates());
    }

    private static List<LocationRequest> requests(ShadowLocationManager locationManager) {
        return locationManager.getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each fix moves the clock 6 s forward before both time stamps are set, so successive
        // fixes are 6 s apart, more than the 5 s series interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
