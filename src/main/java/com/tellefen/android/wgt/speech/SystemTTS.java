/*
 * Wraps one platform TextToSpeech engine as a process-wide singleton that speaks English at raised
 * pitch and rate. The engine starts asynchronously, its init callback decides whether play may
 * speak, and destroy shuts it down so the next getInstance builds a new one.
 */
package com.tellefen.android.wgt.speech;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

public class SystemTTS {
    private Context mContext;
    private TextToSpeech textToSpeech;
    private static volatile SystemTTS singleton;
    private boolean isSupport = true;

    public static SystemTTS getInstance(Context context) {
        if (singleton == null) {
            synchronized (SystemTTS.class) {
                if (singleton == null) {
                    // The application context is kept, so the singleton holds no reference to the
                    // activity that first asked for it.
                    singleton = new SystemTTS(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    private SystemTTS(Context context) {
        this.mContext = context;
        textToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                SystemTTS.this.init(status);
            }
        });
    }
    private void init(int status){
        if(status== TextToSpeech.SUCCESS){
            int result = textToSpeech.setLanguage(Locale.ENGLISH);
            textToSpeech.setPitch(2.0f);//方法用来控制音调
            textToSpeech.setSpeechRate(3.0f);//用来控制语速
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Only a missing or unsupported language disables play; a failed engine start
                // leaves isSupport true.
                isSupport=false;
            }
        }
    }
    /**
     * 播放
     * @param text
     */
    public void play(String text){
        if(!isSupport){
            Toast.makeText(mContext, "暂不支持", Toast.LENGTH_SHORT).show();
            return;
        }
        if(textToSpeech!=null){
            // The four-argument speak exists from API 21, so on older versions play does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_ADD appends to whatever is still being spoken instead of interrupting it.
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
    }

    public void stop(){
        if(textToSpeech!=null){
            textToSpeech.stop();
        }
    }

    public void destroy(){
        stop();
        if(textToSpeech!=null){
            textToSpeech.shutdown();
        }
        // The next getInstance starts a new engine.
        singleton = null;
    }
}
