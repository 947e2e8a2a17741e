// Stand-in for IDCardCamera's camera screen (see IDCardCamera): no camera and no OCR here. It shows
// what it stands for and ends cancelled; a real device finishes with code 17 and "OCRResult".
package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("身份证相机 (stand-in)");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
