/*
 * Runs HttpClientHelper against a local com.sun HttpServer that echoes posts, chains redirects,
 * returns chosen statuses and acts as a Basic-auth proxy. Each test builds its own helper and
 * reads what the server last saw through lastHeaders and requests. Proxy tests point the
 * http.proxy* system properties at the same server, and stopServer clears them again. Retry tests
 * use a raw ServerSocket instead, to send replies the client cannot parse.
 */
package com.talnolio.jrebel.remoting.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.remoting.RemotingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientHelperTest {

    private static final Map<String, String> NO_HEADERS = Collections.emptyMap();

    private HttpServer server;
    private String base;
    /**
     * Both fields are written on the server's handler thread and read on the test thread, hence
     * volatile.
     */
    private volatile Headers lastHeaders;
    private volatile int requests;

    /**
     * /hop/N redirects to /hop/N-1 (with a body), /hop/0 is the target, /nolocation is a 302
     * without Location, /status/N answers N, anything else echoes the body. A request for an
     * absolute URI is handled as a proxy that asks for Basic credentials.
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is filled in from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            requests++;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The whole request body is read so it can be echoed back as the reply body.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            // A client that talks to a proxy puts the absolute URI in the request line, so that is
            // what marks a proxied request.
            if (exchange.getRequestURI().isAbsolute()) {
                // Without credentials the reply is 407 with a Basic challenge; a client with proxy
                // credentials then retries and gets 200.
                if (lastHeaders.getFirst("Proxy-Authorization") == null) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    status = 407;
                }
                body.reset();
                body.write(("proxied " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/hop/") && !path.equals("/hop/0")) {
                exchange.getResponseHeaders().set("Location", base + "/hop/" + (Integer.parseInt(path.substring(5)) - 1));
                status = 302;
            } else if (path.equals("/nolocation")) {
                status = 302;
            } else if (path.startsWith("/status/")) {
                // For example, /status/401 answers 401.
                status = Integer.parseInt(path.substring(8));
            }
            // HttpServer takes a length of 0 to mean a chunked reply, so an empty body is sent
            // chunked with no data.
            exchange.sendResponseHeaders(status, body.size());
            body.writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with no delay, then clearing the proxy properties, so a later test in this JVM
        // does not route through a server that is gone.
        server.stop(0);
        for (String key : new String[] {"http.proxyHost", "http.proxyPort", "http.proxyUser", "http.proxyPassword"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Posts "<a/>" and returns the status code and body as one string, so an echoed 200 reads "200
     * <a/>".
     */
    private static String post(HttpClientHelper helper, Map<String, String> headers) throws IOException {
        HttpResponse response = helper.makePostRequest(headers, "<a/>".getBytes(StandardCharsets.UTF_8));
        return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
    }

    @Test
    public void postsHeadersAndBodyAndReturnsTheResponse() throws IOException {
        HttpClientHelper helper = new HttpClientHelper(new URL(base + "/echo"), null, null);
        assertEquals("200 <a/>", post(helper, Collections.singletonMap("X-Test", "yes")));
        assertEquals("yes", lastHeaders.getFirst("X-Test"));
        // With no user given, no Authorization header is sent at all.
        assertNull(lastHeaders.getFirst("Authorization"));
    }

    @Test
    public void usernameSendsBasicAuthReplacingTheCallersAndBlankSendsNone() throws IOException {
        // The caller's own Authorization header must be overwritten by the Basic one built from
        // user:pw.
        Map<String, String> headers = Collections.singletonMap("Authorization", "Bearer x");
        post(new HttpClientHelper(new URL(base + "/echo"), "user", "pw"), headers);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8)),
            lastHeaders.getFirst("Authorization"));
        // A username of only blanks counts as none.
        post(new HttpClientHelper(new URL(base + "/echo"), " ", "pw"), NO_HEADERS);
        assertNull(lastHeaders.getFirst("Authorization"));
    }

    @Test
    public void followsThreeRedirectsAndStaysOnTheTarget() throws IOException {
        HttpClientHelper helper = new HttpClientHelper(new URL(base + "/hop/3"), null, null);
        assertEquals("200 <a/>", post(helper, NO_HEADERS));
        // One request per hop from /hop/3 down to /hop/0.
        assertEquals(4, requests);
        assertEquals("200 <a/>", post(helper, NO_HEADERS));
        // Only one more request: the helper posts straight to the target it reached before.
        assertEquals(5, requests);
        // /hop/4 needs four redirects, one more than the helper follows, so the 302 from /hop/1
        // comes back with its echoed body.
        assertEquals("302 <a/>", post(new HttpClientHelper(new URL(base + "/hop/4"), null, null), NO_HEADERS));
        // A 302 with no Location is returned as it is.
        assertEquals("302 <a/>", post(new HttpClientHelper(new URL(base + "/nolocation"), null, null), NO_HEADERS));
    }

    @Test
    public void redirectToAnotherHostDropsTheCredentials() throws IOException {
        HttpClientHelper helper = new HttpClientHelper(new URL(base + "/hop/1"), "user", "pw");
        post(helper, NO_HEADERS);
        assertNotNull(lastHeaders.getFirst("Authorization"));
        // localhost's /hop/1 redirects to 127.0.0.1, another host name.
        post(new HttpClientHelper(new URL(base.replace("127.0.0.1", "localhost") + "/hop/1"), "user", "pw"), NO_HEADERS);
        assertNull(lastHeaders.getFirst("Authorization"));
    }

    /**
     * The test server doubles as the proxy, using the absolute-URI branch of its handler.
     */
    private void useServerAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Test
    public void authRequiredRepliesThrowTheirCodes() throws IOException {
        HttpClientHelper target = new HttpClientHelper(new URL(base + "/status/401"), null, null);
        // Three on one helper: each reply's connection goes back to the pool of two.
        for (int i = 0; i < 3; i++) {
            assertEquals("ERR_HTTPAUTH_REQUIRED",
                assertThrows(RemotingException.class, () -> post(target, NO_HEADERS)).getMessage());
        }
        useServerAsProxy();
        // The .invalid domain cannot resolve, so the request can only succeed by going through the
        // proxy.
        HttpClientHelper proxied = new HttpClientHelper(new URL("http://remote.invalid/x"), null, null);
        // A 407 from the proxy maps to its own code, distinct from the 401 case above.
        assertEquals("ERR_PROXY_AUTH_REQUIRED",
            assertThrows(RemotingException.class, () -> post(proxied, NO_HEADERS)).getMessage());
    }

    @Test
    public void goesThroughTheProxyWithItsCredentials() throws IOException {
        useServerAsProxy();
        System.setProperty("http.proxyUser", "puser");
        System.setProperty("http.proxyPassword", "ppw");
        HttpClientHelper helper = new HttpClientHelper(new URL("http://remote.invalid/x"), null, null);
        // The helper answered the 407 challenge, and the body shows the proxy got the full target
        // URI.
        assertEquals("200 proxied http://remote.invalid/x", post(helper, NO_HEADERS));
        assertEquals("Basic " + Base64.getEncoder().encodeToString("puser:ppw".getBytes(StandardCharsets.UTF_8)),
            lastHeaders.getFirst("Proxy-Authorization"));
    }

    /** Serves the given raw replies, one connection each, and counts the connections. */
    private static int serveRaw(ServerSocket socket, String... replies) {
        // Connections are accepted on a background thread, so the port is returned before any
        // client connects.
        new Thread(() -> {
            for (String reply : replies) {
                try (Socket s = socket.accept()) {
                    InputStream in = s.getInputStream();
                    // Reads up to the blank line that ends the request headers, stopping at the
                    // "\r" that follows a "\n".
                    for (int last = 0, b; (b = in.read()) >= 0 && !(last == '\n' && b == '\r'); last = b) {
                    }
                    // Consumes the "\n" of that blank line before replying.
                    in.read();
                    OutputStream out = s.getOutputStream();
                    out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // An accept or I/O failure, as when the test closes the socket, ends the
                    // thread quietly.
                    return;
                }
            }
        }).start();
        return socket.getLocalPort();
    }

    @Test
    public void retriesProtocolErrorsUpToThreeTimes() throws IOException {
        // A header line without a colon cannot be parsed, so the client fails with a protocol
        // error.
        String bad = "HTTP/1.1 200 OK\r\nbad header line\r\n\r\n";
        // Content-Length and Connection: close make the client read exactly "ok" and then drop the
        // connection.
        String good = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";
        try (ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            // Two failures and then success on the third attempt.
            int port = serveRaw(socket, bad, bad, good);
            assertEquals("200 ok", post(new HttpClientHelper(new URL("http://127.0.0.1:" + port + "/"), null, null), NO_HEADERS));
        }
        try (ServerSocket socket = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            int port = serveRaw(socket, bad, bad, bad, good);
            HttpClientHelper helper = new HttpClientHelper(new URL("http://127.0.0.1:" + port + "/"), null, null);
            // With three failures the error reaches the caller, so the helper makes at most three
            // attempts.
            assertThrows(ClientProtocolException.class, () -> post(helper, NO_HEADERS));
        }
    }

    @Test
    public void postAfterCloseFails() throws IOException {
        HttpClientHelper helper = new HttpClientHelper(new URL(base + "/echo"), null, null);
        helper.close();
        // A closed helper refuses further posts with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> post(helper, NO_HEADERS));
    }
}
