/*
 * Named call states; waitAccept matches the status string VideoCallModule checks.
 */
package com.tellefen.android.wgt.video;

public enum VideoChatStatus {
    waitAccept,
    acceptCall,
    rejectCall,
    chating,
    incoming,
    handup,
    myHandup,
    myReject,
    noResponse
}
