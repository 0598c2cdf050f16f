/*
 * Logs the whole body of every request to /receiver and answers 200 with an empty body, whatever
 * the method.
 */
package de.dramerex.sps.edc.handler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ReceiverHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String requestBody = new String(exchange.getRequestBody().readAllBytes());
        System.out.println("Receiver - request Body: " + requestBody);

        // A length of 0 selects chunked encoding, and closing the body stream completes the
        // exchange.
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().close();
    }
}
