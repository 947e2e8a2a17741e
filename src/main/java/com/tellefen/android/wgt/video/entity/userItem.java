/*
 * Serializable row data for one user, with public fields that UserListAdapter reads directly.
 */
package com.tellefen.android.wgt.video.entity;

import java.io.Serializable;

public class userItem implements Serializable {
    public Long userId;
    public String name;
    public String head;
    public boolean isonline;
    public boolean existroom;//是否已经创建会议
    public String status;
}
