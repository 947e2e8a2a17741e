/*
 * Runs the package once on Robolectric and prints what would reach JS instead of asserting
 * anything. It starts the local backend with two users and binds a React context to a mocked
 * catalyst instance whose device-event emitter prints. It builds the package's native modules and
 * initialises the session module with the backend's URLs, tokens and command table. Then it makes
 * a few module calls as JS would and has the backend push an event. The waits between steps let
 * the socket threads and the main looper deliver their work, and the backend is shut down last.
 */
package com.tellefen.android.wgt.example;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.tellefen.android.wgt.app.SessionModule;
import com.tellefen.android.wgt.app.WgtReactPackage;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.notification.NotificationModule;
import com.tellefen.android.wgt.signIn.SignInModule;
import com.tellefen.android.wgt.websocket.SocketModule;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: does React Native's part (a context whose JS event emitter prints, the
 * package's modules, a few calls as JS would make them) against the backend replacement.
 * Run: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The server has to be running here because its baseUrl, socketUrl and command table are
        // read further down for the session init.
        BackendServer backend = new BackendServer().start();
        // User 1 with token-wang is the account this app signs in as, and user 2 is the one the
        // Calling message below is addressed to.
        backend.addUser(1, "Wang", null, "token-wang", 10);
        backend.addUser(2, "Li", null, "token-li", 10);

        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // the host app's privacy dialog, agreed (AMap needs it before any location call)
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        // Deep stubs answer every call the context makes into the catalyst instance without
        // stubbing each one; only the JS module lookup gets a real answer.
        CatalystInstance catalyst = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        // Each device event a module emits is printed as "event <name> <data>" and not sent
        // anywhere.
        RCTDeviceEventEmitter js = (name, data) -> System.out.println("event " + name + " " + data);
        // doReturn sets the answer without invoking getJSModule on the deep-stubbed mock while
        // stubbing.
        doReturn(js).when(catalyst).getJSModule(RCTDeviceEventEmitter.class);
        // The context is bound to the mock only after the emitter is stubbed, so lookups of
        // RCTDeviceEventEmitter through it land on the printing lambda.
        context.initializeWithInstance(catalyst);
        // A dynamic proxy implements every Promise method at once: resolve, reject and the others
        // each print the method name and arguments, then return null.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    System.out.println("promise " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });

        // module(...) below picks instances out of this list by type.
        List<NativeModule> modules = new WgtReactPackage(Activity.class).createNativeModules(context);
        JavaOnlyArray commands = new JavaOnlyArray();
        // Each backend command becomes one {id, code} map, with code as the command name and id as
        // its number.
        for (Map.Entry<String, Integer> command : backend.commands().entrySet()) {
            commands.pushMap(JavaOnlyMap.of("id", command.getValue(), "code", command.getKey()));
        }
        // The user id and token match the first user added above, so the socket signs in as user
        // 1.
        module(modules, SessionModule.class).init(JavaOnlyMap.of(
                "baseUrl", backend.baseUrl(),
                "user", JavaOnlyMap.of("id", 1, "name", "Wang", "regionNo", "320100"),
                "socketUrl", backend.socketUrl(), "token", "token-wang", "commands", commands,
                "janusUrl", "ws://127.0.0.1:8188", "stun", "stun:127.0.0.1:3478", "turn", "turn:127.0.0.1:3478;u;p"));
        // Lets the session's socket connect before the calls below depend on it.
        waitFor(1000);

        module(modules, SignInModule.class).getSignInFile(promise);
        module(modules, NotificationModule.class).createNotification(1, "巡查", "新的任务");
        // The command id is looked up by name in the same table that was handed to the session.
        module(modules, SocketModule.class).sendACKMessage(backend.commandId("Calling"), "example-1", "{\"userId\":2}");
        // Whatever user 1's socket makes of this receiveEventPush frame is printed through the
        // emitter during the wait that follows.
        backend.push(1, backend.commandId("receiveEventPush"), null, "{\"event\":42}");
        waitFor(1000);
        backend.shutdown();
    }

    /**
     * Returns the first module that is an instance of type; an AssertionError naming the type
     * means the package created none.
     */
    private static <T> T module(List<NativeModule> modules, Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) return type.cast(module);
        }
        throw new AssertionError(type);
    }

    /** Lets the socket's threads and the main looper run. */
    private static void waitFor(long ms) throws InterruptedException {
        // Polls in 10 ms sleeps until ms have passed and idles the main looper on each pass so
        // posted work runs. For example, waitFor(1000) makes about 100 passes.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
