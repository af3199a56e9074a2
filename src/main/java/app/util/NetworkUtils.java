/*
 * Reports connectivity by querying ConnectivityManager for the legacy mobile, Wi-Fi and WiMAX
 * network types, each counting only in the CONNECTED state. isOnline is true when any one of them
 * is connected.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline(Context context) {
        // Mobile is checked first; the other checks are skipped when it is already connected.
        return (isMobileConnected(context) || isWifiOrWimax(context));
    }

    public static boolean isWifiOrWimax(Context context) {
        return isWimaxConnected(context) || isWifiConnected(context);
    }

    public static boolean isMobileConnected(Context context) {
        // A null NetworkInfo (the type is absent on the device) or any state other than CONNECTED,
        // such as CONNECTING, gives false. The two other checks follow the same rule.
        NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }


    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean isWimaxConnected(Context context) {
        NetworkInfo info = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }
}
