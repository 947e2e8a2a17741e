/*
 * Holds the backend base URL and user of the current login for the whole process.
 * SessionModule.init writes both once after login, and any code can read them through the single
 * instance that getInstance creates on first use.
 */
package com.tellefen.android.wgt.app;

import com.tellefen.android.wgt.base.User;

/**
 * The session the host app logged in with: its backend base URL and user.
 */
public class ApplicationInstance {
    /**
     * Volatile so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile ApplicationInstance instance;
    private String baseUrl;
    private User loginUser;

    public static ApplicationInstance getInstance() {
        if (instance == null) {
            synchronized (ApplicationInstance.class) {
                // Checked again inside the lock because two threads can both pass the first null
                // test before either one creates the instance.
                if (instance == null) {
                    instance = new ApplicationInstance();
                }
            }
        }
        return instance;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public User getLoginUser() {
        return loginUser;
    }

    public void setLoginUser(User loginUser) {
        this.loginUser = loginUser;
    }
}
