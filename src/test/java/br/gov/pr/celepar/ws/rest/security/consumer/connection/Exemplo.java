/*
 * Runs a HttpConnection by hand with the base URL, access key and secret key from the command
 * line. It sends a GET, a form PUT and POST, a multipart POST and a DELETE, and prints each reply.
 * Then it prints the exception that a wrong secret key raises.
 */
package br.gov.pr.celepar.ws.rest.security.consumer.connection;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Exemplo de uso do HttpConnection.
 */
public class Exemplo {

    /**
     * @param args URL base, chave de acesso e chave secreta
     */
    public static void main(String[] args) throws Exception {
        String url = args[0];
        HttpConnection conn = HttpConnection.getInstance(args[1], args[2]);
        List<NameValuePair> parametros = Arrays.<NameValuePair>asList(new BasicNameValuePair("nome", "Maria"));

        System.out.println("GET:    " + conn.get(url + "/pessoas?id=1"));
        System.out.println("PUT:    " + conn.put(url + "/pessoas?id=1", parametros));
        System.out.println("POST:   " + conn.post(url + "/pessoas", parametros));
        System.out.println("POST multipart: " + conn.post(url + "/arquivos?id=1", MultipartEntityBuilder.create().addTextBody("texto", "conteudo")));
        // The quotes make an empty-string reply visible, as a DELETE answered without a body
        // gives.
        System.out.println("DELETE: \"" + conn.delete(url + "/pessoas?id=1") + "\"");
        try {
            HttpConnection.getInstance(args[1], "errada").get(url + "/pessoas?id=1");
        } catch (Exception e) {
            System.out.println("Chave secreta errada: " + e.getMessage());
        }
    }
}
