/*
 * Drives LocationModule through a React host signed in to a fresh local backend as user 1, with
 * both location permissions granted and GPS enabled on Robolectric's location manager. The tests
 * cover the last position before and after a fix, the broadcast that carries each fix, the once,
 * series and reset modes, the error sent to JS when permissions are denied, and which of several
 * phone-angle tracers emits. Every simulated fix is sent only after ReactHost.awaitGpsListener
 * returns, and results are read back as events counted cumulatively on the host.
 */
package com.tellefen.android.wgt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** LocationModule over AMap (real jar), fixes simulated on the GPS provider. */
@RunWith(RobolectricTestRunner.class)
public class LocationModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This shadow is shared by the setup, which enables GPS on it, and by the stop-then-start
     * case, which watches its request list.
     */
    private final ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
    private BackendServer backend;
    private ReactHost host;
    private LocationModule module;

    /**
     * Runs before each test: permissions and the enabled provider are in place before the module
     * is created, and the host signs in as user 1 with token t1.
     */
    @Before
    public void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        backend = new BackendServer().start();
        backend.addUser(1, "Wang", null, "t1");
        host = new ReactHost().start(null, backend, 1, "t1");
        module = host.module(LocationModule.class);
    }

    /**
     * Each test starts its own backend, so each one is shut down afterwards.
     */
    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void startLocationEmitsBroadcastsAndKeepsTheFix() {
        Promise none = mock(Promise.class);
        // With no fix yet, the promise resolves with the plain string noLocation rather than a
        // map.
        module.getLastPosition(none);
        verify(none).resolve("noLocation");

        module.startLocation();
        // Waits until a listener sits on the GPS provider, so the fix below has somewhere to go.
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(31.2304, 121.4737);
        JavaOnlyMap changed = (JavaOnlyMap) host.await("native-location-changed");
        assertEquals(121.4737, changed.getDouble("lon"), 0.01);
        assertEquals(31.2304, changed.getDouble("lat"), 0.01);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the one for this fix.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("GetLocationAction", intent.getAction());
        Position position = (Position) intent.getSerializableExtra("position");
        assertEquals(changed.getDouble("lon"), position.getLon(), 0);
        // The Position in the broadcast carries the same longitude that JS received.
        assertEquals(1, position.getType());

        Promise last = mock(Promise.class);
        module.getLastPosition(last);
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(last).resolve(value.capture());
        // After a fix, getLastPosition resolves a map whose lat equals the emitted one.
        assertEquals(changed.getDouble("lat"), ((JavaOnlyMap) value.getValue()).getDouble("lat"), 0);
    }

    @Test
    public void onceGivesOneFixSeriesKeepsGivingResetGoesBackToOnce() {
        module.startLocation();
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(31.23, 121.47);
        host.await("native-location-changed");
        ReactHost.gpsFix(31.24, 121.48);
        // A second fix in once mode still leaves exactly one event after 1.5 s of idling.
        ReactHost.idle(1500);
        assertEquals(1, host.events("native-location-changed").size());

        // Each series step is checked by the cumulative count: 2 events after the first fix, then
        // 3.
        module.startSeriesLocation(1);
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(31.25, 121.49);
        host.await("native-location-changed", 2);
        ReactHost.gpsFix(31.26, 121.50);
        host.await("native-location-changed", 3);

        module.resetToOnceLocation();
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(31.27, 121.51);
        ReactHost.idle(1500);
        // A fix right after the reset may or may not be emitted, so the count is taken here, and
        // the next fix must add nothing to it.
        int afterReset = host.events("native-location-changed").size();
        ReactHost.gpsFix(31.28, 121.52);
        ReactHost.idle(1500);
        assertEquals(afterReset, host.events("native-location-changed").size());

        // stopped in series mode, then started again
        module.startSeriesLocation(1);
        module.stopLocation();
        // stopLocation clears the GPS requests; the test waits for an empty list before starting
        // again.
        ReactHost.until(() -> locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        module.startLocation();
        ReactHost.awaitGpsListener();
        ReactHost.gpsFix(31.29, 121.53);
        // Exactly one more event than after the reset shows that start works after a stop from
        // series mode.
        host.await("native-location-changed", afterReset + 1);
    }

    @Test
    public void anAmapErrorReachesJsWithItsCode() {
        // With both permissions denied, starting gives an error instead of a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.startLocation();
        // AMap checks and reports on its own threads and clock
        ReactHost.until(() -> {
            // Each poll moves the clock forward 1 s so that checks timed by it can come due.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return !host.events("native-location-error").isEmpty();
        });
        // The error map carries code 12 as a double.
        assertEquals(12.0, ((JavaOnlyMap) host.await("native-location-error")).getDouble("error"), 0);
        assertTrue(host.events("native-location-changed").isEmpty());
    }

    /**
     * Two tracePhoneAngle calls register two listeners, yet each sensor event yields exactly one
     * angle event. unTracePhoneAngle leaves the remaining tracer emitting. Removing the head of
     * the service's listener list directly still leaves the newest one emitting.
     */
    @Test
    public void onlyTheNewestAngleTracerEmitsUntilItIsRemoved() throws Exception {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager).addSensor(orientation);
        module.tracePhoneAngle();
        module.tracePhoneAngle();
        // Gives both tracers time to register before the first event is sent.
        Thread.sleep(150);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{300f, 0f, 0f}).setTimestamp(1).build());
        // Two tracers but a single 300 entry: only one of them emitted.
        assertEquals(List.of(300.0), angles());

        module.unTracePhoneAngle();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{-80f, 0f, 0f}).setTimestamp(2).build());
        // After unTracePhoneAngle the remaining tracer emits; the raw -80 arrives as 280, which is
        // -80 + 360.
        assertEquals(List.of(300.0, 280.0), angles());

        // the older tracer goes first: the newest still emits
        module.tracePhoneAngle();
        Thread.sleep(150);
        // Removes the listener at index 0 of the service's list directly, bypassing the module.
        LocationService.getInstance().allSensorListeners.get(0).removeListener();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{10f, 0f, 0f}).setTimestamp(3).build());
        assertEquals(List.of(300.0, 280.0, 10.0), angles());
    }

    /**
     * Angles of every native-phone-angle-changed event so far, in the order they were emitted.
     */
    private List<Double> angles() {
        List<Double> angles = new ArrayList<>();
        for (Object event : host.events("native-phone-angle-changed")) angles.add(((JavaOnlyMap) event).getDouble("angle"));
        return angles;
    }
}
