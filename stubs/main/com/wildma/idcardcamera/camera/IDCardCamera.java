// Stand-in for IDCardCamera (com.wildma:idcardcamera), which no registry serves. The camera and
// its OCR are a device: openCamera starts a plain stand-in screen (CameraActivity) for a result.
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;

public class IDCardCamera {
    public static final int TYPE_IDCARD_FRONT = 1;

    private final Activity activity;

    private IDCardCamera(Activity activity) {
        this.activity = activity;
    }

    public static IDCardCamera create(Activity activity) {
        return new IDCardCamera(activity);
    }

    /**
     * The request code is the card type.
     */
    public void openCamera(int type) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("take_type", type);
        activity.startActivityForResult(intent, type);
    }
}
