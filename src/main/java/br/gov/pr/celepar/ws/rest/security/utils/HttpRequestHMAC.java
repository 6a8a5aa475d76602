package br.gov.pr.celepar.ws.rest.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requisição assinada com HMAC. Quem chama monta os cabeçalhos a enviar; a aplicação REST, com os
 * valores recebidos e a sua cópia da chave secreta, monta o Authorization que deve conferir.
 */
public class HttpRequestHMAC {

	private Map<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * @param method
	 * @param contentType vazio para GET e DELETE
	 * @param path
	 * @param accessKey
	 * @param secretKey
	 * @param date
	 * @param version
	 * @param parametros ordenados pelo nome
	 * @throws Exception
	 */
	public HttpRequestHMAC(String method, String contentType, String path, String accessKey, String secretKey, String date, String version, Map<String, String> parametros) throws Exception {
		List<String> pares = new ArrayList<String>();
		for (Map.Entry<String, String> item : parametros.entrySet()) {
			pares.add(item.getKey() + "=" + item.getValue());
		}
		String texto = String.join("\n", method, contentType, path, date, version, String.join("&", pares));

		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String assinatura = Base64.getEncoder().encodeToString(mac.doFinal(texto.getBytes(StandardCharsets.UTF_8)));

		headers.put(HttpHeadersHMAC.AUTHORIZATION.getValor(), accessKey + ":" + assinatura);
		headers.put(HttpHeadersHMAC.CONTENT_TYPE.getValor(), contentType);
		headers.put(HttpHeadersHMAC.DATE.getValor(), date);
		headers.put(HttpHeadersHMAC.VERSION.getValor(), version);
	}

	/**
	 * @return cabeçalhos da assinatura, pelo nome
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
}
