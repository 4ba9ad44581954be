/*
 * Runs a small HTTP server on the given port that answers from the controller's current data at
 * request time. It returns JSON for /comment, /votes, /messages and /message, an HTML page from
 * the class path for /, and a plain-text 404 otherwise. The constructor binds and starts the
 * server at once. If binding fails it only logs the error and leaves the server null, which makes
 * stopServer do nothing.
 */
package lantaro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the controller's comment, vote counts and messages as JSON,
 * and a page that shows them, for web access.
 */
public class TMHttpServer {
    private TMController controller;
    private HttpServer server;

    public TMHttpServer(TMController parent, int port) {
        controller = parent;
        try {
            // A backlog of 0 lets the system choose the length of the queue of pending
            // connections.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException ex) {
            controller.appendLogWithTimestamp("#\tHTTPD ERROR " + ex.getMessage() + "\n");
            return;
        }
        // The context "/" matches every request path, so this one handler receives all requests
        // and handleRequest does the routing.
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                handleRequest(exchange);
            }
        });
        server.start();
    }

    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops without waiting for exchanges in progress; clearing the field
            // makes a second call do nothing.
            server.stop(0);
            server = null;
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // getQuery returns null when the URI has no '?', and intParameter treats that as no
        // parameters.
        String query = exchange.getRequestURI().getQuery();
        String type = "application/json; charset=UTF-8";
        int status = 200;
        byte[] body;
        if (path.equals("/comment")) {
            body = controller.getCommentsInJSON().getBytes("UTF-8");
        } else if (path.equals("/votes")) {
            body = controller.getVoteCountInJSON().getBytes("UTF-8");
        } else if (path.equals("/messages")) {
            // n falls back to 0 when it is absent or not a number.
            body = controller.getMessagesInJSON(intParameter(query, "n", 0)).getBytes("UTF-8");
        } else if (path.equals("/message")) {
            // id falls back to -1 when it is absent or not a number.
            body = controller.getMessageInJSON_Id(intParameter(query, "id", -1)).getBytes("UTF-8");
        } else if (path.equals("/")) {
            InputStream in = getClass().getResourceAsStream("index.html");
            body = in.readAllBytes();
            in.close();
            type = "text/html; charset=UTF-8";
        } else {
            body = "not found".getBytes("UTF-8");
            type = "text/plain; charset=UTF-8";
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends a fixed Content-Length; HttpExchange would switch to chunked encoding only if the
        // length were 0.
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        // Closing the response stream completes the exchange.
        out.close();
    }

    /**
     * Returns the number from the first name=value pair. For example, "id=7&n=3" with name "id"
     * gives 7, while "id=x" or a missing pair gives defaultValue. Values are not URL-decoded.
     */
    private static int intParameter(String query, String name, int defaultValue) {
        if (query != null) {
            for (String pair : query.split("&")) {
                // Matching on name plus '=' keeps "nx=5" from being read as n.
                if (pair.startsWith(name + "=")) {
                    try {
                        return Integer.parseInt(pair.substring(name.length() + 1));
                    } catch (NumberFormatException ex) {
                        return defaultValue;
                    }
                }
            }
        }
        return defaultValue;
    }
}
