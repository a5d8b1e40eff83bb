// Stand-in for the timetable web feeds' server (it can't be reached here): a small HTTP server
// that serves, for each request, the file it was given for that host, path and query, from a
// folder named when it starts, and 404 for anything else. The request
// http://HOST/PATH?QUERY is answered with the file FOLDER/HOST/PATH/QUERY (FOLDER/HOST/PATH
// without a query). The app reaches it unchanged through the JVM's proxy setting:
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Run: java stubs/feedserver/FeedServer.java FOLDER PORT
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class FeedServer {
    private final HttpServer mServer;
    private final File mRoot;

    /** Starts serving FOLDER on the loopback address; port 0 takes a free one. */
    public FeedServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        String name = host + uri.getPath() + (uri.getQuery() != null ? "/" + uri.getQuery() : "");
        File file = new File(mRoot, name);
        boolean found = !name.contains("..") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + server.getPort());
    }
}
