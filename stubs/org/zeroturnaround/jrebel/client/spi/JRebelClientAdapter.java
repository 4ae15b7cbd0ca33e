/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.jrebel.client.spi;

import java.net.URL;

import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelClientAdapter {

    private static final JRebelClientAdapter instance = new JRebelClientAdapter();

    public static JRebelClientAdapter getInstance() {
        return instance;
    }

    public Log getLogger(Class<?> cls) {
        return new Log(cls);
    }

    public ClientSettings getClientSettings() {
        return new ClientSettings();
    }

    /** Reads the proxy from the system properties http.proxyHost, -Port, -User and -Password. */
    public static class ClientSettings {

        public ProxySettings getProxyFor(URL url) {
            String host = System.getProperty("http.proxyHost");
            if (host == null) {
                return null;
            }
            return new ProxySettings(host, Integer.parseInt(System.getProperty("http.proxyPort", "80")),
                System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword"));
        }
    }
}
