package br.gov.pr.celepar.ws.rest.security.utils;

/**
 * Cabeçalhos que levam a assinatura HMAC de uma requisição.
 */
public enum HttpHeadersHMAC {

	AUTHORIZATION("Authorization"),
	CONTENT_TYPE("Content-Type"),
	DATE("Date"),
	VERSION("Version");
	
	private String valor;
	
	private HttpHeadersHMAC(String valor) {
		this.valor = valor;
	}
	
	public String getValor() {
		return valor;
	}
}
