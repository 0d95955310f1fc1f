// Stand-in for the server's high-availability cluster, which is not rebuilt: HA is on only where the
// server is started with the system property ha.enabled=true.
package com.zoho.mickey.ha;

public class HAUtil {

    public static boolean isHAEnabled() {
        return Boolean.getBoolean("ha.enabled");
    }
}
