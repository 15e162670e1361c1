/*
 * Gives device identifiers. The advertising id is read from AdvertisingIdClient's stored info and
 * stays null until that info exists.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.gms.AdvertisingIdClient;

public class SystemInfo {

    /**
     * The advertising id AdvertisingIdClient has loaded, or null.
     */
    public static String getIdfa() {
        AdvertisingIdClient.Info info = AdvertisingIdClient.getInfo();
        return info == null ? null : info.getId();
    }
}
