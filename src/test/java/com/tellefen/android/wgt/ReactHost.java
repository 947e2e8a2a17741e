/*
 * Sets up React Native for Robolectric tests. The constructor stops the running socket and
 * location services, clears the app singletons' static instance fields by reflection, puts a new
 * HeadSetManager into its holder, and wires a deep-stubbed catalyst instance whose event emitter
 * is this object, so every emitted event lands in events. start passes the session module the test
 * backend's URLs, command table and a user, which begins the socket connection. until and idle run
 * the main looper between 5 ms sleeps, and gpsFix advances the shadow clock before pushing a GPS
 * location.
 */
package com.tellefen.android.wgt;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocationClient;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.tellefen.android.wgt.app.SessionModule;
import com.tellefen.android.wgt.app.WgtReactPackage;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.base.HeadSetManager;
import com.tellefen.android.wgt.location.LocationService;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * React Native's part in the tests: a fresh process (the library's singletons start anew), a
 * context with a catalyst instance and a recording event emitter, and the package's modules.
 */
public class ReactHost implements RCTDeviceEventEmitter {
    /**
     * Each entry is {eventName, data}. emit appends under this object's lock, so any thread may
     * emit.
     */
    public final List<Object[]> events = new ArrayList<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final List<NativeModule> modules;

    public ReactHost() {
        // The old instances are stopped first, because once their fields are cleared nothing
        // refers to them to stop them later.
        KeepAliveWebSocket.getInstance().stopConnection();
        LocationService.getInstance().stop();
        for (String name : new String[]{"location.LocationService", "location.LocationGpsService", "websocket.KeepAliveWebSocket",
                "signIn.SignInService", "app.ApplicationInstance", "video.VideoConfiguration", "base.NotificationTool"}) {
            try {
                // Each listed class must have a static field named instance. A missing class or
                // field fails the test at once with an AssertionError.
                java.lang.reflect.Field instance = Class.forName("com.tellefen.android.wgt." + name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // HeadSetManager keeps its singleton in the nested holder's sINSTANCE, so a fresh object
        // is built through its constructor and stored there.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(HeadSetManager.class.getClassLoader(), HeadSetManager.class.getName() + "$InstanceHolder"),
                "sINSTANCE", ReflectionHelpers.callConstructor(HeadSetManager.class));
        CatalystInstance instance = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        // getJSModule for the event emitter returns this host, so a module's emit call reaches
        // emit below and is recorded.
        doReturn(this).when(instance).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(instance);
        // Built after initializeWithInstance, so the modules get a context that already holds the
        // stubbed catalyst instance.
        modules = new WgtReactPackage(Activity.class).createNativeModules(context);
    }

    @Override
    public synchronized void emit(String eventName, Object data) {
        events.add(new Object[]{eventName, data});
    }

    /** The host resumes with activity (if any), then JS calls the session init after login. */
    public ReactHost start(Activity activity, BackendServer backend, int userId, String token) {
        // the host app's privacy dialog, agreed
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        // With a null activity the host is never resumed, as in StartTest.
        if (activity != null) context.onHostResume(activity);
        JavaOnlyArray commands = new JavaOnlyArray();
        // The command table goes to JS form as a list of {id, code} maps, one per entry of the
        // backend's code-to-id map.
        for (Map.Entry<String, Integer> command : backend.commands().entrySet()) {
            commands.pushMap(JavaOnlyMap.of("id", command.getValue(), "code", command.getKey()));
        }
        // StartTest reads the user name u back out of the semicolon-separated turn value, and
        // reads user 7's id through the sign-in file path.
        module(SessionModule.class).init(JavaOnlyMap.of(
                "baseUrl", backend.baseUrl(),
                "user", JavaOnlyMap.of("id", userId, "name", "user" + userId, "regionNo", "320100"),
                "socketUrl", backend.socketUrl(), "token", token, "commands", commands,
                "janusUrl", "ws://127.0.0.1:8188", "stun", "stun:127.0.0.1:3478", "turn", "turn:127.0.0.1:3478;u;p",
                "mbtiles", new java.io.File(context.getFilesDir(), "hj15-18.mbtiles").getPath()));
        return this;
    }

    public <T> T module(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        // A missing module fails the test instead of returning null.
        throw new AssertionError(type);
    }

    /** Events of that name so far. */
    public synchronized List<Object> events(String name) {
        List<Object> list = new ArrayList<>();
        for (Object[] event : events) {
            if (event[0].equals(name)) list.add(event[1]);
        }
        return list;
    }

    /** Waits, running the main looper, until the n-th event of that name. */
    public Object await(String name, int n) {
        until(() -> events(name).size() >= n);
        // The list is read again after waiting; index n-1 exists because until returns only once
        // the size has reached n.
        return events(name).get(n - 1);
    }

    public Object await(String name) {
        return await(name, 1);
    }

    public synchronized List<Object> names() {
        List<Object> list = new ArrayList<>();
        for (Object[] event : events) list.add(event[0]);
        return list;
    }

    /** Waits until something (AMap's thread) listens on the GPS provider. */
    public static void awaitGpsListener() {
        // Polls the shadow LocationManager until at least one request is registered for the GPS
        // provider.
        until(() -> !gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static ShadowLocationManager gps() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    /** Simulates a GPS fix 3 s after the last. */
    public static void gpsFix(double lat, double lon) {
        // Advancing the shadow clock first gives each fix later wall and elapsed-realtime stamps
        // than the previous one, 3 s apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
    }

    /** Runs the main looper until the condition holds, for up to 20 s of real time. */
    public static void until(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not the shadow clock, so a condition that never holds
        // fails after about 20 real seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            // Each round runs the looper for at least 10 ms of real time before the condition is
            // checked again.
            idle(10);
        }
    }

    /** Runs the main looper for ms of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while runs the looper at least once even when ms is 0, which is how LibraryCallsTest
        // delivers a broadcast.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Sleeping between looper runs gives other threads, such as the socket's, time to
                // post their work.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
