/*
 * Tracks whether a wired or Bluetooth headset is connected and reports changes to listeners as
 * status codes. A single lazily created instance is both the broadcast receiver and the listener
 * registry. register subscribes to headset-plug and Bluetooth headset connection broadcasts.
 * onReceive maps each broadcast to a code and passes it to every listener through onCallback,
 * sometimes polling getHeadSetStatus for the current state. unRegister clears the listeners and
 * unsubscribes.
 */
package com.tellefen.android.wgt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 耳机插／拔状态管理类
 */
public class HeadSetManager extends BroadcastReceiver {
    /**
     * Status codes passed to listeners; none of this class's methods produces
     * HEADSET_STATUS_UNKNOWN.
     */
    public static int HEADSET_STATUS_NO = -1;
    public static int HEADSET_STATUS_WIRED = 1;
    public static int HEADSET_STATUS_BLUETOOTH = 2;
    public static int HEADSET_STATUS_UNKNOWN = -1000;

    /**
     * Iterated by onCallback, so a listener that adds or removes listeners inside its callback
     * makes the loop throw ConcurrentModificationException.
     */
    private List<OnHeadSetListener> mHeadSetListeners = new ArrayList<>();
    /**
     * Guards register and unRegister so the receiver is subscribed and unsubscribed at most once
     * per cycle.
     */
    private boolean hasRegistered;

    private HeadSetManager() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            switch (state) {
                // Connected, connecting and disconnecting all count as Bluetooth. A disconnect, or
                // a missing extra read as -1, goes to default, which re-polls so that a wired
                // headset still plugged in is reported as WIRED.
                case BluetoothProfile.STATE_CONNECTED:
                case BluetoothProfile.STATE_DISCONNECTING:
                case BluetoothProfile.STATE_CONNECTING:
                    onCallback(HEADSET_STATUS_BLUETOOTH);
                    break;
                default:
                    if (hasHeadset(context)) {
                        onCallback(getHeadSetStatus(context));
                    } else {
                        onCallback(HEADSET_STATUS_NO);
                    }
                    break;
            }
        } else if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
            // A state of 0 means unplugged, and the status falls back to Bluetooth if a Bluetooth
            // device is still connected. A state of 1 means plugged in. Any other value, or a
            // missing extra, sends no callback.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    // 拔出
                    if (getHeadSetStatus(context) == HEADSET_STATUS_BLUETOOTH) {
                        onCallback(HEADSET_STATUS_BLUETOOTH);
                    } else {
                        onCallback(HEADSET_STATUS_NO);
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    // 插上
                    onCallback(HEADSET_STATUS_WIRED);
                }
            }
        }
    }

    private void onCallback(int status) {
        if (mHeadSetListeners != null && !mHeadSetListeners.isEmpty()) {
            for (OnHeadSetListener listener : mHeadSetListeners) {
                listener.onHeadsetStatusChanged(status);
            }
        }
    }

    /**
     * 是否存在可使用的耳机（有线或蓝牙）
     */
    public boolean hasHeadset(Context context) {

        int status = getHeadSetStatus(context);
        return status == HEADSET_STATUS_WIRED || status == HEADSET_STATUS_BLUETOOTH;
    }

    /**
     * 获取耳机的状态
     */
    public int getHeadSetStatus(Context context) {
        // A wired headset wins over Bluetooth. No Bluetooth adapter, or a disabled adapter, gives
        // HEADSET_STATUS_NO.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isWiredHeadsetOn()) {
            return HEADSET_STATUS_WIRED;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return HEADSET_STATUS_NO;
        }

        if (adapter.isEnabled()) {
            int a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP); // 蓝牙音频传输
            int headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET); // 蓝牙头戴式耳机，支持语音输入输出
            int health = adapter.getProfileConnectionState(BluetoothProfile.HEALTH); // 蓝牙健康设备

            // Stays -1 unless one of the A2DP, headset or health profiles reports STATE_CONNECTED,
            // checked in that order.
            int result = -1;
            if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                result = a2dp;
            } else if (headset == BluetoothProfile.STATE_CONNECTED) {
                result = headset;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                result = health;
            }

            // 说明连接上了蓝牙耳机
            if (result != -1) {
                return HEADSET_STATUS_BLUETOOTH;
            }
        }
        return HEADSET_STATUS_NO;
    }

    public void register(Context context) {
        if (hasRegistered) {
            return;
        }
        hasRegistered = true;
        // Both filters are registered on this same receiver, so the single
        // unregisterReceiver(this) in unRegister removes both.
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        context.registerReceiver(this, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
    }

    public void addListener(OnHeadSetListener listener) {
        if (mHeadSetListeners != null) {
            mHeadSetListeners.add(listener);
        }
    }

    public void removeListener(OnHeadSetListener listener) {
        if (mHeadSetListeners != null) {
            mHeadSetListeners.remove(listener);
        }
    }

    /**
     * 清空监听并注销广播
     */
    public void unRegister(Context context) {
        // Listeners are cleared even when the receiver was never registered.
        if (mHeadSetListeners != null) {
            mHeadSetListeners.clear();
        }
        if (hasRegistered) {
            context.unregisterReceiver(this);
            hasRegistered = false;
        }
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first used, and JVM class
     * initialisation makes that happen once.
     */
    public static HeadSetManager getInstance() {
        return InstanceHolder.sINSTANCE;
    }

    static class InstanceHolder {
        static HeadSetManager sINSTANCE = new HeadSetManager();
    }

    /**
     * Called from onReceive, which runs on the main thread for a receiver registered without a
     * Handler, as in register.
     */
    public interface OnHeadSetListener {
        void onHeadsetStatusChanged(int status);
    }
}
