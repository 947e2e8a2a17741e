/*
 * Exposes the sign-in track to React Native: three calls resolve with file paths held by the
 * SignInService singleton, two read the track log and turn its positions into lon/lat maps, and
 * one marks logged lines as consumed. dingPosRecord and updatePosRecord work as a pair: the line
 * count returned by the first, passed back to the second, makes it append "#" to the lines before
 * that index, so later dingPosRecord calls skip them. Every promise here is resolved, never
 * rejected.
 */
package com.tellefen.android.wgt.signIn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tellefen.android.wgt.location.Position;

import java.util.List;

public class SignInModule extends ReactContextBaseJavaModule {

    public SignInModule(ReactApplicationContext context) {
        super(context);
    }

    /**
     * 获取坐标数据目录
     * @param promise
     */
    @ReactMethod
    public void getSignInRecordFileDirectory(Promise promise) {
        // Resolves with an empty string until SignInService.init has set the paths, and the same
        // holds for the two path getters below.
        promise.resolve(SignInService.getInstance().getSignInRecordFileDirectory());
    }

    /**
     * 获取坐标路径数据目录
     * @param promise
     */
    @ReactMethod
    public void getSignInLineFile(Promise promise) {
        promise.resolve(SignInService.getInstance().getSignInLineFile());
    }

    /**
     * 获取签退目录
     * @param promise
     */
    @ReactMethod
    public void getSignInFile(Promise promise) {
        promise.resolve(SignInService.getInstance().getSignInFile());
    }

    /**
     * 获取路径数据
     * @param promise
     */
    @ReactMethod
    public void getSignRecord(Promise promise) {
        SignInNotag signInNotag = new SignInNotag();
        signInNotag.setDot(false);
        // With dot off, lines already marked with "#" are still read, so this returns the whole
        // simplified track from the log.
        List<Position> list = SignInService.getInstance().readSignLog(signInNotag);
        WritableArray array = Arguments.createArray();
        if (list.size() != 0) {
            for (Position p : list) {
                WritableMap map = Arguments.createMap();
                map.putDouble("lon", p.getLon());
                map.putDouble("lat", p.getLat());
                array.pushMap(map);
            }
        }
        promise.resolve(array);
    }
    /**
     * 获取点击数据
     * @param promise
     */
    @ReactMethod
    public void dingPosRecord(Promise promise) {
        SignInNotag signInNotag = new SignInNotag();
        signInNotag.setDot(true);
        List<Position> list = SignInService.getInstance().readSignLog(signInNotag);
        WritableMap obj = Arguments.createMap();
        // readSignLog stores the count of every line in the file, marked or not, so this is the
        // index to hand back to updatePosRecord.
        obj.putInt("line", signInNotag.getLineIndex());
        WritableArray array = Arguments.createArray();
        if (list.size() != 0) {
            for (Position p : list) {
                WritableMap map = Arguments.createMap();
                map.putDouble("lon", p.getLon());
                map.putDouble("lat", p.getLat());
                array.pushMap(map);
            }
        }
        obj.putArray("points", array);
        promise.resolve(obj);
    }

    @ReactMethod
    public void updatePosRecord(int line, Promise promise) {
        WritableMap map = Arguments.createMap();
        try {
            SignInService.getInstance().UpdatePositionDot(line);
            map.putBoolean("status", true);
        } catch (Exception e) {
            map.putBoolean("status", false);
        }
        promise.resolve(map);
    }

    @Override
    public String getName() {
        return "SignInModule";
    }
}
