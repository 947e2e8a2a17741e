package com.tellefen.android.wgt.base;

/**
 * The logged-in user, as the session init hands it over.
 */
public class User {
    private int id;
    private String regionNo;

    public User(int id, String regionNo) {
        this.id = id;
        this.regionNo = regionNo;
    }

    public int getId() {
        return id;
    }

    public String getRegionNo() {
        return regionNo;
    }
}
