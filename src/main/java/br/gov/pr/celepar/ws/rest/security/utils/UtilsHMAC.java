package br.gov.pr.celepar.ws.rest.security.utils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * Utilitários da assinatura HMAC.
 */
public class UtilsHMAC {

	/**
	 * Ordena os parâmetros pelo nome, para que a assinatura não dependa da ordem em que vieram.
	 * Um parâmetro repetido fica com o último valor.
	 * 
	 * @param parametros
	 * @return mapa de nome para valor
	 */
	public static Map<String, String> convertListToMap(List<NameValuePair> parametros) {
		Map<String, String> map = new TreeMap<String, String>();
		for (NameValuePair parametro : parametros) {
			map.put(parametro.getName(), parametro.getValue());
		}
		return map;
	}
}
