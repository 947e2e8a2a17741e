/*
 * Checks how scanIdCard settles its promise. With a resumed activity it starts CameraActivity for
 * a result. A result carrying OcrModule.RESULT_CODE and an OCRResult JSON extra resolves a map of
 * the fields, RESULT_CANCELED rejects with E_SCAN_CANCELLED, unparsable JSON rejects with a null
 * code, and RESULT_OK leaves the promise pending. Without a current activity it rejects at once.
 */
package com.tellefen.android.wgt.ocr;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.tellefen.android.wgt.ReactHost;
import com.wildma.idcardcamera.camera.CameraActivity;
import com.wildma.idcardcamera.cropper.OCRResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** scanIdCard opens the ID-card camera; its result settles the promise. */
@RunWith(RobolectricTestRunner.class)
public class OcrModuleTest {
    private final ReactHost host = new ReactHost();
    private final OcrModule module = host.module(OcrModule.class);
    /**
     * The activity is created, started and resumed, but it becomes the context's current activity
     * only after onHostResume.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void cameraResultResolvesTheFields() {
        // Makes the activity current so scanIdCard can start the camera from it.
        host.context.onHostResume(activity);
        Promise promise = mock(Promise.class);
        module.scanIdCard(promise);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());

        OCRResult result = new OCRResult();
        result.name = "张三";
        result.num = "110101199001011234";
        result.type = "front";
        // The extra is the OCRResult serialised with fastjson.
        host.context.onActivityResult(activity, 1, OcrModule.RESULT_CODE, new Intent().putExtra("OCRResult", JSON.toJSONString(result)));
        ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
        verify(promise).resolve(value.capture());
        JavaOnlyMap fields = (JavaOnlyMap) value.getValue();
        assertEquals("张三", fields.getString("name"));
        assertEquals("110101199001011234", fields.getString("num"));
        // addr was never set, yet it comes back as the string "null" rather than a missing key.
        assertEquals("null", fields.getString("addr"));
    }

    @Test
    public void noActivityCancelAndBadJsonRejectOtherCodesWait() {
        Promise noActivity = mock(Promise.class);
        module.scanIdCard(noActivity);
        // No onHostResume has happened yet, so there is no current activity.
        verify(noActivity).reject("E_ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist");

        host.context.onHostResume(activity);
        Promise promise = mock(Promise.class);
        module.scanIdCard(promise);
        host.context.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        // RESULT_OK is not the code the module settles on, so the promise is untouched.
        verifyNoInteractions(promise);
        host.context.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
        // The cancel rejects this same promise, which shows it was still pending after RESULT_OK.
        verify(promise).reject(eq("E_SCAN_CANCELLED"), anyString());

        Promise badJson = mock(Promise.class);
        module.scanIdCard(badJson);
        host.context.onActivityResult(activity, 1, OcrModule.RESULT_CODE, new Intent().putExtra("OCRResult", "not json"));
        // Unparsable JSON rejects with a null code and some message.
        verify(badJson).reject(isNull(), anyString());
    }
}
