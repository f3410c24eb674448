/*
 * Stand-in for the licence server (www.licensehost.example), which can't be had here.
 * It refuses every licence: each request gets HTTP 404. The app reaches it through the
 * JVM's standard proxy settings, http.proxyHost and http.proxyPort, aimed at this machine.
 */
package licensehost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {

    /** Serves on a free port of this machine and points the JVM's HTTP proxy at it */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }
}
