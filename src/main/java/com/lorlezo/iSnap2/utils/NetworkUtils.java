/*
 * Answers whether the device has an active network that is connected or still connecting, and
 * shows a fixed connectivity message dialog through DialogUtils using two string resources.
 */
package com.lorlezo.iSnap2.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlezo.iSnap2.R;

/**
 * NetworkUtils - Various utilities regarding network status and check
 */
public class NetworkUtils {

    private NetworkUtils() {

    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline, so the method
        // returns false rather than failing.
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info != null && (info.isConnectedOrConnecting());
        }
        return false;
    }

    public static void showNoInternetConnectionDialog(Activity activity) {
        DialogUtils.showMessageDialog(activity, activity.getString(R.string.dialog_title_connectivity), activity
                .getString(R.string.dialog_message_connectivity));
    }
}
