/*
 * Checks startup end to end against a local backend. The package's native modules come in a fixed
 * order with fixed names, and the first view manager is the custom web view. One session init as
 * user 7 connects the socket and fills the application, sign-in and video singletons from the init
 * map.
 */
package com.tellefen.android.wgt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.tellefen.android.wgt.ReactHost;
import com.tellefen.android.wgt.backend.BackendServer;
import com.tellefen.android.wgt.signIn.SignInService;
import com.tellefen.android.wgt.video.VideoConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The package creates every module and the view manager; the session init reaches the services. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void packageModulesAndSessionInit() throws Exception {
        BackendServer backend = new BackendServer().start();
        backend.addUser(7, "Li", null, "t7");
        ReactHost host = new ReactHost().start(null, backend, 7, "t7");

        List<String> names = new ArrayList<>();
        for (NativeModule module : host.modules) names.add(module.getName());
        // The list follows createNativeModules' order, so adding or moving a module changes this
        // expectation.
        assertEquals(List.of("SessionModule", "LocationModule", "NotificationModule", "OcrScanModule", "SignInModule", "SocketModule", "VideoCallModule"), names);
        List<ViewManager> managers = new WgtReactPackage(null).createViewManagers(host.context);
        assertEquals("RCTCustomWebView", managers.get(0).getName());

        // The connect event arrives asynchronously, so the backend's online state is checked only
        // after it.
        host.await("native-socket-connect");
        assertTrue(backend.isOnline(7));
        assertEquals(backend.baseUrl(), ApplicationInstance.getInstance().getBaseUrl());
        assertEquals(7, ApplicationInstance.getInstance().getLoginUser().getId());
        // The sign-in file path carries the user id followed by an underscore.
        assertTrue(SignInService.getInstance().getSignInFile().contains("/7_"));
        assertEquals("ws://127.0.0.1:8188", VideoConfiguration.getInstance().getJanusServerUrl());
        assertEquals("u", VideoConfiguration.getInstance().getTurnUserName());
        backend.shutdown();
    }
}
