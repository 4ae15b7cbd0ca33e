/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.http;

public class ProxySettings {

    public final String proxyHost;
    public final int proxyPort;
    public final String proxyUser;
    public final String proxyPassword;

    public ProxySettings(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public boolean needsAuthentication() {
        return proxyUser != null;
    }

    @Override
    public String toString() {
        return proxyHost + ":" + proxyPort + (needsAuthentication() ? " as " + proxyUser : "");
    }
}
