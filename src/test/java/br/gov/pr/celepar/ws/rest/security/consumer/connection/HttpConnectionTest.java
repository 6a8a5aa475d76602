/*
 * Tests HttpConnection end to end against the AplicacaoRest stub, started once on a free port with
 * access key k1 and secret segredo. The stub checks each signature and echoes back as JSON the
 * method, path, signed parameters, X-App-Route header and body, which eco turns into a map.
 * requisicao fakes an incoming HttpServletRequest through a dynamic proxy. fechaAConexao uses a
 * bare socket server to see that a call closes its connection.
 */
package br.gov.pr.celepar.ws.rest.security.consumer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.AplicacaoRest;

public class HttpConnectionTest {

    private static AplicacaoRest aplicacao;
    private static String url;

    @BeforeClass
    public static void iniciar() throws Exception {
        // Port 0 lets the system pick a free port, and getPorta reads it back to build url. These
        // keys must match the ones in conexao, or every call gets a 401.
        aplicacao = new AplicacaoRest(0, "k1", "segredo");
        url = "http://localhost:" + aplicacao.getPorta() + "/recurso";
    }

    @AfterClass
    public static void parar() {
        aplicacao.parar();
    }

    private static HttpConnection conexao() {
        return HttpConnection.getInstance("k1", "segredo");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> eco(String resposta) throws Exception {
        return new ObjectMapper().readValue(resposta, Map.class);
    }

    private static HttpServletRequest requisicao(String authorization, String route) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", authorization);
        headers.put("X-App-Route", route);
        // The proxy answers getHeader from the map and returns null for every other method, so a
        // header put as null reads as absent.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? headers.get(args[0]) : null);
    }

    /**
     * Responde 200 a uma chamada e espera que o cliente feche a conexão.
     */
    private static void fechaAConexao(Function<String, Callable<String>> chamada) throws Exception {
        // The call runs on its own thread because it blocks until the reply arrives. Reading until
        // end of stream ends only when the client closes the socket; two silent seconds throw
        // SocketTimeoutException and fail the test. The call's own result is never read.
        try (ServerSocket servidor = new ServerSocket(0)) {
            new Thread(new FutureTask<String>(chamada.apply("http://localhost:" + servidor.getLocalPort()))).start();
            try (Socket socket = servidor.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                socket.setSoTimeout(2000);
                while (socket.getInputStream().read() != -1) {
                }
            }
        }
    }

    @Test
    public void getAssinaAQuery() throws Exception {
        // %C3%A3 is the UTF-8 encoding of ã. The stub signs the decoded value, so a 200 echo of
        // João shows the client signed it decoded too.
        Map<String, Object> eco = eco(conexao().get(url + "?nome=Jo%C3%A3o"));
        assertEquals("GET", eco.get("method"));
        assertEquals("/recurso", eco.get("path"));
        assertEquals(Collections.singletonMap("nome", "João"), eco.get("parametros"));
        assertNull(eco.get("route"));
        fechaAConexao(u -> () -> conexao().get(u));
    }

    @Test
    public void putEPostJuntamFormularioEQuery() throws Exception {
        List<NameValuePair> parametros = Arrays.<NameValuePair>asList(new BasicNameValuePair("b", "2"), new BasicNameValuePair("a", "1"));
        Map<String, Object> put = eco(conexao().put(url + "?q=3", parametros));
        Map<String, Object> post = eco(conexao().post(url, parametros));
        assertEquals("PUT", put.get("method"));
        // The stub sorts the signed set by name, merging form fields b and a with query field q.
        assertEquals("{a=1, b=2, q=3}", put.get("parametros").toString());
        assertEquals("POST", post.get("method"));
        // The body keeps the order given; only the signed text is sorted.
        assertEquals("b=2&a=1", post.get("body"));
    }

    @Test
    public void postMultipartAssinaSoAQuery() throws Exception {
        Map<String, Object> eco = eco(conexao().post(url + "?q=3", MultipartEntityBuilder.create().addTextBody("texto", "conteudo do arquivo")));
        // Only the query is signed; the multipart text travels in the body alone.
        assertEquals("{q=3}", eco.get("parametros").toString());
        assertTrue(eco.get("body").toString().contains("conteudo do arquivo"));
        fechaAConexao(u -> () -> conexao().post(u, MultipartEntityBuilder.create()));
    }

    @Test
    public void deleteDevolveTextoVazio() throws Exception {
        // The stub answers a verified DELETE with 204 and no body, which delete returns as an
        // empty string.
        assertEquals("", conexao().delete(url + "?id=7"));
    }

    @Test
    public void rotaAcrescentaAChaveDeQuemChamou() throws Exception {
        // The incoming route a:b gets the caller's access key k0, taken from its Authorization
        // header, appended. With neither header, the route is this connection's own key k1.
        assertEquals("a:b:k0", eco(conexao().get(url, requisicao("k0:sig", "a:b"))).get("route"));
        assertEquals("k1", eco(conexao().get(url, requisicao(null, null))).get("route"));
    }

    @Test
    public void chaveSecretaErradaLancaAMensagemDaAplicacao() throws Exception {
        HttpConnection certa = conexao();
        try {
            // The stub rebuilds the signature with its own secret, finds no match and replies 401
            // with this message, which the client throws.
            HttpConnection.getInstance("k1", "errado").get(url);
            fail("esperava Exception");
        } catch (Exception e) {
            assertEquals("Assinatura não confere", e.getMessage());
        }
        // Outra instância, com outra chave secreta, não muda a assinatura desta.
        assertEquals("", certa.delete(url));
    }
}
