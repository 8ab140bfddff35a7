/* Stand-in service (filled in by its own issue). */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class CardService implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try { StubServer.send(exchange, 404, "text/plain", "not yet"); } catch (Exception e) { throw new java.io.IOException(e); }
    }
}
