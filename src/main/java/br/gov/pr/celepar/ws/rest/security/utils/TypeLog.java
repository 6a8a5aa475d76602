package br.gov.pr.celepar.ws.rest.security.utils;

/**
 * Representa que tipo de log gravar.
 *
 */
public enum TypeLog{
	
	/**
	 * Each value names a moment or outcome at which logging applies.
	 */
	BEFORE, AFTER, ERROR, UNAUTHORIZED, ALL
}
