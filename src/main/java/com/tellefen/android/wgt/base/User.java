package com.tellefen.android.wgt.base;

/**
 * The logged-in user, as the session init hands it over.
 */
public class User {
    private int id;
    private String name;
    private String regionNo;

    public User(int id, String name, String regionNo) {
        this.id = id;
        this.name = name;
        this.regionNo = regionNo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegionNo() {
        return regionNo;
    }
}
