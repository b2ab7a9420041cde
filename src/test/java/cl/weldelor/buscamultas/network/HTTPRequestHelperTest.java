/*
 * Checks HTTPRequestHelper end to end through the handler from getResponseHandlerInstance, which
 * writes each reply's text into the response field on the main looper. Each test makes the
 * synchronous request and then idles the main looper to deliver the queued message before
 * asserting.
 */
package cl.weldelor.buscamultas.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestHelperTest {

    private String response;
    private final HTTPRequestHelper helper = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    response = msg.getData().getString("RESPONSE");
                }
            }));

    @Test
    public void getSendsCredentialsAndHeaders() throws IOException {
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The echo body is the received Authorization value, a space, then X-Consulta, so
                // one string shows that both headers arrived.
                byte[] body = (exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + exchange.getRequestHeaders().getFirst("X-Consulta")).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        echo.start();
        helper.performGet("http://localhost:" + echo.getAddress().getPort() + "/", "user", "pass",
                Collections.singletonMap("X-Consulta", "multas"));
        // performGet has already returned with the reply, so the server can stop before the
        // message is delivered.
        echo.stop(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected value is "Basic " plus the Base64 that execute makes of "user:pass", then
        // the echoed header.
        assertEquals("Basic dXNlcjpwYXNz multas", response);
    }

    @Test
    public void failedRequestStillAnswers() {
        // The test relies on the connection to port 1 of localhost failing, so that execute's
        // catch supplies a reply with no body.
        helper.performGet("http://localhost:1/", null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Passing response as the message shows the actual text if the check fails.
        assertTrue(response, response.startsWith("Error - "));
    }
}
