/*
 * Reports network connectivity through the ConnectivityManager of the context GetSocial holds.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.getsocial.sdk.core.GetSocial;

public class Internet {

    /**
     * Asks the ConnectivityManager of the context given to init; false before init.
     */
    public static boolean isConnected() {
        Context context = GetSocial.getInstance().getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null, which counts as not connected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
