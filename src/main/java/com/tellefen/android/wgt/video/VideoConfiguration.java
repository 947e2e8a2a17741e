/*
 * Process-wide holder for the call servers' settings: a Janus server URL, a STUN address, and a
 * TURN URL with its user name and password. A single lazily created instance is shared; values are
 * written through the setters and read back through the getters.
 */
package com.tellefen.android.wgt.video;

import android.util.Log;

/**
 * janus服务器、stun服务器、turn服务器等基础信息
 */
public class VideoConfiguration {
    private static final String TAG="VideoConfiguration";
    /**
     * volatile together with the second null check inside the synchronized block lets getInstance
     * skip locking once the instance exists, while two threads racing on first use still create
     * only one object.
     */
    private static volatile VideoConfiguration instance = null;

    private VideoConfiguration() {
    }

    public static VideoConfiguration getInstance() {
        if( instance == null){
            synchronized (VideoConfiguration.class) {
                if (instance == null){
                    instance = new VideoConfiguration();
                }
            }
        }
        return instance;
    }

    private String janusServerUrl;

    public String getJanusServerUrl() {
        return janusServerUrl;
    }

    public void setJanusServerUrl(String janusServerUrl) {
        this.janusServerUrl = janusServerUrl;
    }

    private String stun;

    public String getStun() {
        return stun;
    }

    public void setStun(String stun) {
        this.stun = stun;
        Log.d(TAG, "setStun: "+stun);
    }

    private String turnUrl;
    private String turnUserName;
    private String turnPassword;

    public String getTurnUrl() {
        return turnUrl;
    }

    public String getTurnUserName() {
        return turnUserName;
    }

    public String getTurnPassword() {
        return turnPassword;
    }
    /**
     * Expects "url;user;password"; "a;b;c" gives turnUrl "a", turnUserName "b", turnPassword "c".
     * With fewer than three parts the indexing throws ArrayIndexOutOfBoundsException, and parts
     * past the third are ignored.
     */
    public void setTurn(String turn) {
        String[] split = turn.split(";");
        this.turnUrl=split[0];
        this.turnUserName=split[1];
        this.turnPassword=split[2];

        // Only the URL and user name are logged.
        Log.d(TAG, "setTurn: "+turnUrl+","+turnUserName);
    }
}
