package com.tellefen.android.wgt;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** React Native's part in the tests: a context with a catalyst instance and a recording emitter. */
public class ReactHost implements RCTDeviceEventEmitter {
    public final List<Object[]> events = new ArrayList<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    public ReactHost() {
        CatalystInstance instance = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(this).when(instance).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(instance);
    }

    @Override
    public synchronized void emit(String eventName, Object data) {
        events.add(new Object[]{eventName, data});
    }
}
