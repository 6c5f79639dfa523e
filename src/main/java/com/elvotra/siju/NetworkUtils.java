/*
 * Static helpers for network state and traffic counts. sendDataSaverStatus reads the
 * background-data restriction of the active network and broadcasts it as a string extra. The byte
 * counters read TrafficStats either for the whole device or for the uid of one fixed installed
 * package, looked up by name.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import java.util.List;

public class NetworkUtils {

    public static long getTotalRxBytes(){
        long result = TrafficStats.getTotalRxBytes();
        // TrafficStats reports a negative value (UNSUPPORTED) when the device lacks counters, so
        // that case throws instead of returning.
        if(result >= 0){
            return result;
        }
        throw new UnsupportedOperationException("TrafficStats not supported");
    }

    public static void sendDataSaverStatus(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent intent = new Intent();
        String extra;
        // The restriction status is only consulted on a metered network; an unmetered one
        // broadcasts NO_METERED_NETWORK. An unrecognised status returns without broadcasting.
        if(connectivityManager.isActiveNetworkMetered()){
            switch(connectivityManager.getRestrictBackgroundStatus()){
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    intent.setAction("com.elvotra.siju.nauta.actions.connectivity_manager");
                    extra = "RESTRICT_BACKGROUND_STATUS_WHITELISTED";
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    intent.setAction("com.elvotra.siju.nauta.actions.connectivity_manager");
                    extra = "RESTRICT_BACKGROUND_STATUS_ENABLED";
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    intent.setAction("com.elvotra.siju.nauta.actions.connectivity_manager");
                    extra = "RESTRICT_BACKGROUND_STATUS_DISABLED";
                    break;
                default:
                    return;
            }
        }else{
            intent.setAction("com.elvotra.siju.nauta.actions.connectivity_manager");
            extra = "NO_METERED_NETWORK";
        }
        // Every branch uses the same action, so receivers tell the states apart only by the
        // "extra" value.
        intent.putExtra("extra", extra);
        context.sendBroadcast(intent);
    }

    public static boolean isNetworkConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static long getAppRxBytes(Context context){
        int uId = getAppUid(context);
        // A uid of 0 stands for the package not being found, and then 0 bytes are reported.
        if(uId != 0){
            return TrafficStats.getUidRxBytes(uId);
        }else{
            return 0;
        }
    }

    public static long getAppTxBytes(Context context){
        int uId = getAppUid(context);
        if(uId != 0){
            return TrafficStats.getUidTxBytes(uId);
        }else{
            return 0;
        }
    }

    // Returns 0 when the package is not installed or cannot be queried.
    private static int getAppUid(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Scans every installed package linearly, and the first whose name matches supplies
            // the uid.
            List<PackageInfo> packInfo = packageManager.getInstalledPackages(0);
            for (PackageInfo pi : packInfo) {
                if (pi.packageName.equals("com.elvotra.siju.nauta")) {
                    return pi.applicationInfo.uid;
                }
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

}
