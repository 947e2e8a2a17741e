/*
 * Reports whether any VPN network is present. Before Lollipop it asks for TYPE_VPN info and
 * requires that it be connected. From Lollipop on it checks every network for one whose type name
 * is "VPN" and that is available.
 */
package com.tellefen.android.wgt.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

    public static boolean IsVPN( Context mContext)
    {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            NetworkInfo info =  ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (info != null && info.isConnected()) {
                ret = true;
            }
        }else{
            // VPN在此处做特殊判断
            ConnectivityManager cm =  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();
            // The loop does not stop at a match; any single matching network leaves ret true, and
            // networks with no info are skipped.
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo networkInfo = cm.getNetworkInfo(networks[i]);
                if (networkInfo == null){
                    continue;
                }
                if (networkInfo.getTypeName().equals("VPN") && networkInfo.isAvailable()){
                    ret = true;
                }
            }
        }
        return ret;
    }

}
