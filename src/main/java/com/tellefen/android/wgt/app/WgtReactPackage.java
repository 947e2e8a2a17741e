/*
 * Registers the library's native modules and its one view manager with React Native. The host app
 * constructs the package with its own activity class. Only NotificationModule receives that class,
 * so it is the screen that notification taps open.
 */
package com.tellefen.android.wgt.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tellefen.android.wgt.location.LocationModule;
import com.tellefen.android.wgt.mapview.CustomWebViewManager;
import com.tellefen.android.wgt.notification.NotificationModule;
import com.tellefen.android.wgt.ocr.OcrModule;
import com.tellefen.android.wgt.signIn.SignInModule;
import com.tellefen.android.wgt.video.VideoCallModule;
import com.tellefen.android.wgt.websocket.SocketModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The library's entry for React Native: the host app adds it to its package list. mainClass is the
 * host's activity that notifications open.
 */
public class WgtReactPackage implements ReactPackage {
    /**
     * Passed through unchanged to NotificationModule and used nowhere else in this class.
     */
    private final Class<?> mainClass;

    public WgtReactPackage(Class<?> mainClass) {
        this.mainClass = mainClass;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // React Native calls this once per bridge context. Every module here receives that
        // context; SessionModule registers itself as a lifecycle listener inside its constructor.
        return Arrays.<NativeModule>asList(
                new SessionModule(reactContext),
                new LocationModule(reactContext),
                new NotificationModule(reactContext, mainClass),
                new OcrModule(reactContext),
                new SignInModule(reactContext),
                new SocketModule(reactContext),
                new VideoCallModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // CustomWebViewManager is the only native view this package exposes to JavaScript.
        return Collections.<ViewManager>singletonList(new CustomWebViewManager());
    }
}
