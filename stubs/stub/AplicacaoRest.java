/*
 * Stand-in: aplicação REST mínima, sobre o com.sun.net.httpserver do JDK, para o exemplo e os testes;
 * não faz parte da biblioteca. Confere a assinatura HMAC de cada requisição como uma aplicação real e
 * responde 401 com {"message": ...} quando a chave de acesso é desconhecida ou a assinatura não
 * confere, 204 sem corpo a um DELETE conferido e 200 com o eco do que recebeu a qualquer outro.
 */
package stub;

import br.gov.pr.celepar.ws.rest.security.utils.AppHeaders;
import br.gov.pr.celepar.ws.rest.security.utils.HttpHeadersHMAC;
import br.gov.pr.celepar.ws.rest.security.utils.HttpRequestHMAC;
import br.gov.pr.celepar.ws.rest.security.utils.UtilsHMAC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves every path on localhost from one handler that recomputes the signature the way a client
 * would. It gathers the query parameters, plus form-body parameters for a form, and sorts them
 * through UtilsHMAC. It then rebuilds an HttpRequestHMAC from the received method, content type
 * (empty when absent), path, Date and Version using its own secret key, and compares the resulting
 * Authorization string with the one sent. Any exception becomes a 500 carrying the exception text,
 * and the exchange is closed in every case.
 */
public class AplicacaoRest {

    private final HttpServer server;
    private final String accessKey;
    private final String secretKey;

    public AplicacaoRest(int porta, String accessKey, String secretKey) throws Exception {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        server = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
        server.createContext("/", this::tratar);
        server.start();
    }

    public int getPorta() {
        return server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    private void tratar(HttpExchange exchange) throws IOException {
        try {
            Headers headers = exchange.getRequestHeaders();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String contentType = headers.getFirst(HttpHeadersHMAC.CONTENT_TYPE.getValor());
            contentType = (contentType != null) ? contentType : "";
            String corpo = ler(exchange.getRequestBody());

            // Assinados: os parâmetros da query e, num formulário, os do corpo; num multipart, só a query.
            List<NameValuePair> parametros = new ArrayList<NameValuePair>(URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8));
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                parametros.addAll(URLEncodedUtils.parse(corpo, StandardCharsets.UTF_8));
            }
            Map<String, String> assinados = UtilsHMAC.convertListToMap(parametros);

            String authorization = headers.getFirst(HttpHeadersHMAC.AUTHORIZATION.getValor());
            String chave = (authorization != null) ? authorization.split(":")[0] : "";
            if (!chave.equals(accessKey)) {
                responder(exchange, 401, Collections.singletonMap("message", "Chave de acesso desconhecida: " + chave));
                return;
            }
            HttpRequestHMAC esperado = new HttpRequestHMAC(method, contentType, path, chave, secretKey,
                    headers.getFirst(HttpHeadersHMAC.DATE.getValor()), headers.getFirst(HttpHeadersHMAC.VERSION.getValor()), assinados);
            if (!authorization.equals(esperado.getHeaders().get(HttpHeadersHMAC.AUTHORIZATION.getValor()))) {
                responder(exchange, 401, Collections.singletonMap("message", "Assinatura não confere"));
                return;
            }
            if ("DELETE".equals(method)) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            Map<String, Object> eco = new LinkedHashMap<String, Object>();
            eco.put("method", method);
            eco.put("path", path);
            eco.put("parametros", assinados);
            eco.put("route", headers.getFirst(AppHeaders.X_APP_ROUTE.header));
            eco.put("body", corpo);
            responder(exchange, 200, eco);
        } catch (Exception e) {
            responder(exchange, 500, Collections.singletonMap("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static String ler(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] corpo = new ObjectMapper().writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, corpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(corpo);
        }
    }

    /**
     * @param args porta, chave de acesso e chave secreta
     */
    public static void main(String[] args) throws Exception {
        AplicacaoRest aplicacao = new AplicacaoRest(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Aplicação REST em http://localhost:" + aplicacao.getPorta() + "/ (Ctrl+C para parar)");
        Thread.currentThread().join();
    }
}
