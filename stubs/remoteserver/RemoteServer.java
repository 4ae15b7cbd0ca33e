/*
 * Stand-in for the remote application server, a host program that is not rebuilt. It listens on
 * 127.0.0.1 on the port given as the first argument and answers each POST with 200 and the posted
 * body back as text/xml. Given a second argument user:password, it answers 401 to a request
 * without that Basic authorization.
 */
package remoteserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

public class RemoteServer {

    public static void main(String[] args) throws IOException {
        final String auth = args.length > 1
            ? "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8)) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            if (auth != null && !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, body.size());
                body.writeTo(exchange.getResponseBody());
            }
            exchange.close();
        });
        server.start();
        System.out.println("Remote server stand-in listening on http://127.0.0.1:" + args[0] + "/");
    }
}
