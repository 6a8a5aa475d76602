/*
 * Checks that the Authorization value built by HttpRequestHMAC is repeatable and starts with the
 * access key. It must change whenever any signed input or the secret key changes. It must not
 * depend on the order the parameters arrive in, since UtilsHMAC.convertListToMap sorts them by
 * name.
 */
package br.gov.pr.celepar.ws.rest.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HttpRequestHMACTest {

    private static final String DATA = "2026-12-17T23:04:46Z";

    /**
     * Fixes the access key to chave and keeps only the Authorization value, so each test varies
     * just the inputs it passes.
     */
    private static String authorization(String method, String contentType, String path, String secretKey, String date, String version, NameValuePair... parametros) throws Exception {
        return new HttpRequestHMAC(method, contentType, path, "chave", secretKey, date, version, UtilsHMAC.convertListToMap(Arrays.asList(parametros)))
                .getHeaders().get(HttpHeadersHMAC.AUTHORIZATION.getValor());
    }

    @Test
    public void cadaValorAssinadoMudaAAssinatura() throws Exception {
        NameValuePair a = new BasicNameValuePair("a", "1");
        String base = authorization("POST", "form", "/r", "segredo", DATA, "1.1.5", a);
        assertEquals(base, authorization("POST", "form", "/r", "segredo", DATA, "1.1.5", a));
        assertTrue(base.startsWith("chave:"));

        // Each entry changes one input from base: the method, content type, path, date (by one
        // second), version, a parameter value, then the secret key.
        List<String> outras = Arrays.asList(
                authorization("PUT", "form", "/r", "segredo", DATA, "1.1.5", a),
                authorization("POST", "", "/r", "segredo", DATA, "1.1.5", a),
                authorization("POST", "form", "/s", "segredo", DATA, "1.1.5", a),
                authorization("POST", "form", "/r", "segredo", "2026-12-17T23:04:47Z", "1.1.5", a),
                authorization("POST", "form", "/r", "segredo", DATA, "1.1.6", a),
                authorization("POST", "form", "/r", "segredo", DATA, "1.1.5", new BasicNameValuePair("a", "2")),
                authorization("POST", "form", "/r", "outro", DATA, "1.1.5", a));
        for (String outra : outras) {
            assertNotEquals(base, outra);
        }
    }

    @Test
    public void ordemDosParametrosNaoMudaAAssinatura() throws Exception {
        NameValuePair a = new BasicNameValuePair("a", "1");
        NameValuePair b = new BasicNameValuePair("b", "2");
        // Both orders reach HttpRequestHMAC as a TreeMap, so the signed text ends in a=1&b=2
        // either way.
        assertEquals(authorization("GET", "", "/r", "segredo", DATA, "1.1.5", a, b), authorization("GET", "", "/r", "segredo", DATA, "1.1.5", b, a));
    }
}
