/*
 * Routes audio output to the loudspeaker, a headset, the built-in earpiece or the default state.
 * It does this by setting AudioManager's mode, speakerphone flag and Bluetooth SCO link. Every
 * method sets all three, so none relies on state left by an earlier call. The one-argument headset
 * variant asks HeadSetManager whether a wired headset is plugged in.
 */
package com.tellefen.android.wgt.base;

import android.content.Context;
import android.media.AudioManager;

/**
 * 用于必要时控制设备音频的输出设备
 */
public class AudioOutputUtil {
    /**
     * 切换到扬声器
     */
    public static void changeToSpeaker (Context context) {
        // Mode returns to normal, and SCO is switched off and stopped before the speakerphone is
        // turned on, so output is not left on a Bluetooth link.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * 切换到耳机，非有线耳机时走蓝牙SCO
     */
    public static void changeToHeadset (final Context context, boolean isWired) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!isWired) {
            // MODE_IN_COMMUNICATION exists only from API 11 (Honeycomb); older systems fall back
            // to MODE_IN_CALL, and changeToReceiver makes the same choice.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false);
            // Non-wired case: the speakerphone goes off and an SCO link is started and routed, so
            // voice goes to a Bluetooth headset.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public static void changeToHeadset (Context context) {
        // Only HEADSET_STATUS_WIRED picks the wired branch; Bluetooth, none or any other status
        // takes the SCO branch.
        changeToHeadset(context, HeadSetManager.getInstance().getHeadSetStatus(context) == HeadSetManager.HEADSET_STATUS_WIRED);
    }

    /**
     * 切换到机身内置的听筒
     */
    public static void changeToReceiver (Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * 初始化成默认设置
     */
    public static void changeToNormal (Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Same settings as changeToSpeaker, except that the speakerphone is turned off.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
