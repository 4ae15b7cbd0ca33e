/* Stand-in for the host plug-in platform's API, which cannot be had: only what this project calls. */
package org.zeroturnaround.common.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.zeroturnaround.http.ProxySettings;

/** Builds an Apache client that leaves redirects to its caller. */
public class HttpClientBuilder {

    private ProxySettings proxy;
    private int timeout;

    public HttpClientBuilder withProxySettings(ProxySettings proxy) {
        this.proxy = proxy;
        return this;
    }

    public HttpClientBuilder withTimeout(long millis) {
        timeout = (int) millis;
        return this;
    }

    public CloseableHttpClient build() {
        org.apache.http.impl.client.HttpClientBuilder builder = HttpClients.custom()
            .disableRedirectHandling()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout)
                .setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build());
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.proxyHost, proxy.proxyPort));
            if (proxy.needsAuthentication()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy.proxyHost, proxy.proxyPort),
                    new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder.build();
    }
}
