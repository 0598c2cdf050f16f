/*
 * Stores the body of each POST to /sink in a file named data under the configured directory,
 * replacing what the previous POST wrote. Every other method gets the same empty 200 reply without
 * touching the disk.
 */
package de.dramerex.sps.edc.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SinkHandler implements HttpHandler {
    String path;

    public SinkHandler(String path) {
        this.path = path;
    }
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String requestMethod = exchange.getRequestMethod();
        System.out.println("Sink - handle request");

        if (requestMethod.equalsIgnoreCase("POST")) {
            InputStream inputStream = exchange.getRequestBody();

            byte[] buffer = new byte[4096];
            int lengthRead;
            int lengthTotal = 0;
            // If the directory is missing, FileOutputStream throws and handle exits before any
            // response headers are sent.
            try (FileOutputStream fileOutputStream = new FileOutputStream(path + "/data")) {
                // The body is copied in chunks of at most 4096 bytes while counting them for the
                // log. For example, a 10000-byte body arrives as 4096, 4096 and 1808.
                while ((lengthRead = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    fileOutputStream.write(buffer, 0, lengthRead);
                    lengthTotal += lengthRead;
                }
            }

            System.out.println("Sink - received file with " + lengthTotal + " bytes total.");
        }

        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().close();
    }
}
