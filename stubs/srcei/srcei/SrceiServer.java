/*
 * Stand-in for the SRCeI fines web form (consultamultas.srcei.cl), which can't be reached here: a
 * small HTTP server on localhost that answers the form post ppu=<plate> with a page built from a
 * data file of lines "plate;court;case". The page holds the markup the app reads: div.mensajes,
 * div.textEncabezadoTablaVentas and table.grilla with two cells per fine. A plate with no fines
 * gets no header and no table.
 */
package srcei;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SrceiServer {

    private final HttpServer server;
    private final Path data;

    /** Serves on the given port of localhost, 0 for a free one. */
    public SrceiServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ConsultaMultas/buscarConsultaMultasExterna.do", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Like a servlet, the form's fields are read only from a form-encoded POST body.
        String ppu = "";
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && type != null
                && type.startsWith("application/x-www-form-urlencoded")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] nameValue = field.split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("ppu")) {
                    ppu = URLDecoder.decode(nameValue[1], "UTF-8");
                }
            }
        }
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fine = line.split(";");
            if (fine.length == 3 && fine[0].equalsIgnoreCase(ppu)) {
                rows.append("<tr><td>").append(fine[1]).append("</td><td>").append(fine[2]).append("</td></tr>");
                count++;
            }
        }
        String page = "<html><body><div class='mensajes'>Resultado de la consulta para la patente " + ppu + "</div>";
        if (count > 0) {
            page += "<div class='textEncabezadoTablaVentas'>Multas impagas: " + count + "</div>"
                    + "<table class='grilla'><tbody><tr><th>Juzgado</th><th>Rol</th></tr>" + rows + "</tbody></table>";
        }
        byte[] bytes = (page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs by itself: port (0 for a free one), then the data file. */
    public static void main(String[] args) throws IOException {
        SrceiServer server = new SrceiServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/srcei/multas.txt"));
        System.out.println("SRCeI stand-in on port " + server.getPort());
    }
}
