package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.util.HashMap;
import java.util.Properties;

public class HttpClientUtil {

    /** The proxy that the settings file names (proxy.host, proxy.port), or null where none is set. */
    public static HashMap<String, String> fetchProxyDetails() {
        Properties settings = SDDataManager.getInstance().getSettings();
        String proxyHost = settings.getProperty("proxy.host", "");
        if (proxyHost.isEmpty()) {
            return null;
        }
        HashMap<String, String> proxyDetails = new HashMap<>();
        proxyDetails.put("proxyHost", proxyHost);
        proxyDetails.put("proxyPort", settings.getProperty("proxy.port"));
        return proxyDetails;
    }
}
