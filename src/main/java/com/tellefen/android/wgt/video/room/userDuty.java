/*
 * Public fields for a user query: sortColumn, a noPage flag, notUserId and regionNo.
 */
package com.tellefen.android.wgt.video.room;

public class userDuty {
    public String sortColumn;
    public boolean noPage;
    public int notUserId;
    public String regionNo;
}
