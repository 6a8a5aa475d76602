package br.gov.pr.celepar.ws.rest.security.utils;

import java.util.Date;

/**
 * Datas no formato ISO 8601, em UTC.
 */
public class ISO8601Utils {

	/**
	 * @param date
	 * @return data como texto, por exemplo 2026-12-17T23:04:46Z
	 */
	public static String format(Date date) {
		return org.codehaus.jackson.map.util.ISO8601Utils.format(date);
	}
}
