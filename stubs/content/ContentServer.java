/*
 * Stand-in for the game's content server, which these machines cannot reach: it serves the files
 * under one folder (the extension file among them) over HTTP on a port of this machine, with the
 * JDK's com.sun.net.httpserver doing the work. The game's fixed address is pointed at it with the
 * JVM's proxy setting, -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Start: java -cp target/classes content.ContentServer PORT [FOLDER, by default stubs/content]
 */
package content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {
    public static HttpServer start(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 1 ? args[1] : "stubs/content");
        HttpServer server = start(Integer.parseInt(args[0]), root);
        System.out.println("content stand-in serving " + root + " on 127.0.0.1:"
                + server.getAddress().getPort());
    }
}
