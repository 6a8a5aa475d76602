/*
 * Names the route header that HttpConnection sends, holding colon-joined access keys.
 */
package br.gov.pr.celepar.ws.rest.security.utils;

public enum AppHeaders {

	X_APP_ROUTE("X-App-Route");
	
	public String header;
	
	private AppHeaders(String header) {
		this.header = header;
	}
}
