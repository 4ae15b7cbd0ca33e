/*
 * Sends HTTP POST requests to a remote server through a single Apache HttpClient built with the
 * proxy settings for the URL and a ten-second timeout. Each request copies the caller's headers,
 * attaches the byte body and, when a username is set, adds Basic authentication. Protocol errors
 * are retried up to three times with a pause between attempts. A 401 or 407 reply becomes a
 * RemotingException, and a 3xx reply with a Location header is followed by replacing the url field
 * and posting again, at most three times. Because the url field changes, later calls go to the
 * last redirect target; a redirect to another host, or from https to plain http, drops the
 * credentials. close releases the client once the helper is no longer needed.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientHelper {

    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HttpClientHelper.class);
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientHelper.class);

    private final ProxySettings proxySettings;
    private URL url;
    private String username;
    private String password;
    private CloseableHttpClient client;

    public HttpClientHelper(URL url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        // Can be null; makePostRequest checks for null before it logs proxy details or handles a
        // 404 as a proxy problem.
        proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
        // The same client is reused for every request and redirect until close is called.
        client = new HttpClientBuilder().withProxySettings(proxySettings).
            withTimeout(TimeUnit.SECONDS.toMillis(10)).
            build();
        log.debug("Creating HTTP Client for {} with proxy settings: {}", url, proxySettings);
    }

    /**
     * Does a POST request, following up to three redirects.
     */
    public HttpResponse makePostRequest(Map<String,String> headers, byte[] postBytes) throws IOException {
        // Allows three redirects: the count goes 3, 2, 1, 0, and a fourth 3xx reply is returned as
        // it is.
        return makePostRequest(headers, postBytes, 3);
    }

    public void close() {
        log.debug("Closing HTTP Client for {}", url);
        try {
            // A failure while closing is logged and not rethrown, so close never throws.
            client.close();
        } catch (Exception e) {
            log.error("Error closing Http client for " + url, e);
        }
    }

    /**
     * Posts once and then looks at the status code. 401 and 407 throw. A 3xx reply is followed
     * while redirectsLeft is above zero. Any other code, including 404 and 5xx, is returned to the
     * caller.
     */
    @NotNull
    private HttpResponse makePostRequest(Map<String,String> headers, byte[] postBytes, int redirectsLeft) throws IOException {

        consoleLog.debug("Opening connection to " + url);

        if (proxySettings != null) {
            consoleLog.debug("Using proxy server " + proxySettings.proxyHost + ":" + proxySettings.proxyPort);
            if (proxySettings.needsAuthentication()) {
                consoleLog.debug("Logging in to proxy server with username " + proxySettings.proxyUser);
            }
        }

        HttpPost urlRequest = createHttpRequest(headers, postBytes);
        HttpResponse response = getResponse(urlRequest);

        consoleLog.debug("Response headers: " + Arrays.toString(response.getAllHeaders()));

        // With no status line, the response is returned without any status handling.
        if (response.getStatusLine() != null) {
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                consoleLog.debug("Response code: " + responseCode);
            }
            // A 404 behind a proxy is only logged and then returned, like other error codes.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND && proxySettings != null) {
                consoleLog.debug("Response code: {} - please double-check the proxy settings in IDE", responseCode);
            }else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                EntityUtils.consumeQuietly(response.getEntity());
                throw new RemotingException(RemotingException.ErrorCode.ERR_HTTPAUTH_REQUIRED);
            } else if (responseCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                EntityUtils.consumeQuietly(response.getEntity());
                throw new RemotingException(RemotingException.ErrorCode.ERR_PROXY_AUTH_REQUIRED);
            } else if (responseCode >= 300) {
                if (responseCode < 400) {
                    // Redirect
                    if (redirectsLeft > 0) {
                        // A redirect without a Location header falls through, and the 3xx response
                        // itself is returned.
                        String location = response.getFirstHeader("Location") == null ? null : response.getFirstHeader("Location").getValue();
                        if (location != null) {
                            try {
                                // The field is overwritten before the retry, so the new target
                                // stays in place for this helper's later requests. The Basic
                                // credentials stay behind when it is another host, or plain http
                                // after https.
                                URL previous = url;
                                url = new URL(location);
                                if (!url.getHost().equalsIgnoreCase(previous.getHost())
                                        || "https".equals(previous.getProtocol()) && !"https".equals(url.getProtocol())) {
                                    username = null;
                                }
                                EntityUtils.consumeQuietly(response.getEntity());
                                return makePostRequest(headers, postBytes, redirectsLeft - 1);
                            } catch (MalformedURLException e) {
                                consoleLog.info("Not following redirect to " + location + " - " + e.toString());
                                // An unparseable Location stops the chain, and the 3xx response is
                                // returned to the caller.
                                return response;
                            }
                        }
                    } else {
                        consoleLog.info("Not following redirect, limit exceeded.");
                    }
                }
            }
        }
        return response;
    }

    // Executes the request, retrying up to three times on protocol errors
    private HttpResponse getResponse(HttpPost urlRequest) throws IOException {
        // Up to three attempts. Only ClientProtocolException is retried; any other IOException
        // from execute ends the loop at once.
        int count = 0;
        int maxTries = 3;
        IOException exc = null;
        try {
            while (maxTries > count) {
                try {
                    count++;
                    return client.execute(urlRequest);
                } catch (ClientProtocolException e) {
                    exc = e;
                    try {
                        // No pause after the last attempt, so a full failure waits 2 × 500 ms
                        // before the last exception is thrown.
                        if (count != maxTries) {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and retrying stops; the last protocol
                        // exception is then thrown.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            throw exc;
        } finally {
            // Counts the attempts that failed: a success on the third try logs 2, and so does
            // failing all three.
            if (count - 1 > 0) consoleLog.debug("Detected unstable connection to the server, count of failed requests is {}", (count - 1));
        }
    }

    @NotNull
    private HttpPost createHttpRequest(Map<String, String> headers, byte[] postBytes) {
        HttpPost urlRequest;
        try {
            // A URL that is not a valid URI becomes a RemotingException with INVALID_URL instead
            // of a checked exception.
            urlRequest = new HttpPost(url.toURI());
        } catch (URISyntaxException e) {
            throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, e);
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // setHeader replaces any earlier header with the same name instead of adding a second
            // one.
            urlRequest.setHeader(entry.getKey(), entry.getValue());
        }

        // With a null body the request is sent without an entity.
        if (postBytes != null) {
            ByteArrayEntity byteEntity = new ByteArrayEntity(postBytes);
            urlRequest.setEntity(byteEntity);
        }

        // A null or blank username sends no Authorization header.
        if (username != null && username.trim().length() > 0) {
            consoleLog.debug("Using username and password: " + username);
            // Set after the caller's headers, so it replaces any Authorization header passed in by
            // the caller.
            urlRequest.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(username + ":" + password));
        }
        return urlRequest;
    }
}
