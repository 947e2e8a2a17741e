/*
 * React Native module that opens an ID-card camera scan and hands the recognised fields to
 * JavaScript through a promise. scanIdCard stores the promise and launches the front-side camera.
 * The listener registered in the constructor receives the activity result, parses the OCRResult
 * JSON extra into a map and resolves the promise, or rejects it on a parse error or a cancel. Only
 * one promise is held at a time, so a second scan call replaces the first without settling it.
 */
package com.tellefen.android.wgt.ocr;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.wildma.idcardcamera.camera.IDCardCamera;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrModule extends ReactContextBaseJavaModule {

    private static final String TAG = "OcrScanModule";
    private static final String E_NO_SCAN_DATA_FOUND = "E_NO_SCAN_DATA_FOUND";
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    private static final String E_SCAN_CANCELLED = "E_SCAN_CANCELLED";
    /**
     * The promise of the scan in progress. Null means no scan is waiting for a result.
     */
    private Promise mOcrPromise;

    public static final int SCAN_IDCARD_REQUEST = 1;
    public static final int SCAN_DRIVERCARD_REQUEST = 2;
    public static final int SCAN_BANKCARD_REQUEST = 3;
    public static final int SCAN_CAR_REQUEST = 4;

    /**
     * The scan screen must finish with this result code. A cancel rejects the promise, and any
     * other code is ignored.
     */
    public static final int RESULT_CODE = 17;

    /**
     * Registered once per module instance in the constructor, and called for activity results
     * across the app.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {


        @Override
        public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // requestCode is not checked, so any activity returning 17 settles the current
            // promise, and any cancel rejects it.
            if (resultCode == RESULT_CODE) {
                // A result of 17 with no pending promise is ignored.
                if (mOcrPromise != null) {
                    // With a null intent the promise is neither settled nor cleared.
                    if (intent != null) {
                        try {
                            String ocrResultJson = intent.getStringExtra("OCRResult");

                            JSONObject jsonObject = new JSONObject(ocrResultJson);

                            WritableMap writableMap = Arguments.createMap();
                            // opt returns null for a missing key, and String.valueOf turns that
                            // into the text "null". So a result without "sex" sends sex: "null" to
                            // JavaScript.
                            writableMap.putString("type", String.valueOf(jsonObject.opt("type")));
                            writableMap.putString("name", String.valueOf(jsonObject.opt("name")));
                            writableMap.putString("sex", String.valueOf(jsonObject.opt("sex")));
                            writableMap.putString("folk", String.valueOf(jsonObject.opt("folk")));
                            writableMap.putString("birt", String.valueOf(jsonObject.opt("birt")));
                            writableMap.putString("num", String.valueOf(jsonObject.opt("num")));
                            writableMap.putString("addr", String.valueOf(jsonObject.opt("addr")));
                            writableMap.putString("imgPath", String.valueOf(jsonObject.opt("imgPath")));
                            writableMap.putString("headPath", String.valueOf(jsonObject.opt("headPath")));
                            writableMap.putString("issue", String.valueOf(jsonObject.opt("issue")));
                            writableMap.putString("valid", String.valueOf(jsonObject.opt("valid")));
                            mOcrPromise.resolve(writableMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Rejected with a null error code and the parser's message.
                            mOcrPromise.reject(null, e.getMessage());
                        }
                        // Cleared after resolve or reject, so a later result cannot settle the
                        // same promise twice.
                        mOcrPromise = null;
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED && mOcrPromise != null) {
                // Uses the E_SCAN_CANCELLED code so JavaScript can tell a user cancel from a
                // failure.
                mOcrPromise.reject(E_SCAN_CANCELLED, "Scan was cancelled");
                mOcrPromise = null;
            }
        }
    };

    /**
     * Without this registration the scan result would never reach the promise.
     */
    public OcrModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Add the listener for `onActivityResult`
        reactContext.addActivityEventListener(mActivityEventListener);
    }


    @ReactMethod
    public void scanIdCard(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        // With no foreground activity the promise is rejected at once and never stored.
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }
        // Stored before the camera opens so that the listener can find it when the result comes
        // back.
        mOcrPromise = promise;
        try {
            // 跳转到身份证识别界面
            IDCardCamera idCardCamera = IDCardCamera.create(currentActivity);
            // Only the front side of the card is requested.
            idCardCamera.openCamera(IDCardCamera.TYPE_IDCARD_FRONT);
        } catch (Exception e) {
            // If opening the camera throws, the stored promise is rejected with a null code and
            // cleared.
            mOcrPromise.reject(null, e.getMessage());
            mOcrPromise = null;
        }
    }

    @Override
    public String getName() {
        // Matches TAG, and this is the name JavaScript uses to look up the module.
        return "OcrScanModule";
    }

}
