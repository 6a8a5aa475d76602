package br.gov.pr.celepar.ws.rest.security.consumer.connection;

import br.gov.pr.celepar.ws.rest.security.utils.AppHeaders;
import br.gov.pr.celepar.ws.rest.security.utils.HttpHeadersHMAC;
import br.gov.pr.celepar.ws.rest.security.utils.HttpRequestHMAC;
import br.gov.pr.celepar.ws.rest.security.utils.ISO8601Utils;
import br.gov.pr.celepar.ws.rest.security.utils.UtilsHMAC;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Realiza a conexão com aplicações REST.
 */
public class HttpConnection {

    private static final String CHARSET = "UTF-8";

    private String accessKey;
    private String secretKey;

    private HttpConnection() {
    }

    /**
     * @param accessKey
     * @param secretKey
     * @return instancia de HttpConnection
     */
    public synchronized static HttpConnection getInstance(String accessKey, String secretKey) {
        // Each call gets its own instance, so its requests are signed with its own keys.
        HttpConnection conn = new HttpConnection();
        conn.accessKey = accessKey;
        conn.secretKey = secretKey;
        return conn;
    }

    /**
     * Returns an empty string for 204 without reading a body. Any other status except 200 has its
     * body read as JSON into an Exception, ignoring unknown fields, and thrown.
     */
    private String tratarRetorno(HttpResponse response) throws Exception {
        StringBuffer retorno = new StringBuffer();
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), CHARSET));
            String output;
            while ((output = br.readLine()) != null) {
                retorno.append(output);
            }
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(retorno.toString(), Exception.class);
            }
        }
        return retorno.toString();
    }

    private String request(String url, List<NameValuePair> parametros, Method tipo, HttpServletRequest servletRequest) throws Exception {
        HttpRequestBase httpRequest = null;
        String contentType = "";
        // Query parameters already in the URL are signed together with the explicit parameters.
        List<NameValuePair> _parametros = URLEncodedUtils.parse(new URI(url), CHARSET);

        // An empty parse result is swapped for a new list before addAll appends to it.
        if (_parametros.isEmpty()) {
            _parametros = new ArrayList<NameValuePair>();
        }
        if (parametros != null) {
            _parametros.addAll(parametros);
        } else {
            // A null list becomes empty so PUT and POST still send an empty form body.
            parametros = new ArrayList<NameValuePair>(0);
        }

        // GET and DELETE keep an empty content type. PUT and POST sign with the entity's own
        // content type so the signature matches the sent header.
        switch (tipo) {
        case GET:
            httpRequest = new HttpGet(url);
            break;
        case PUT:
            httpRequest = new HttpPut(url);
            ((HttpPut) httpRequest).setEntity(new UrlEncodedFormEntity(parametros, CHARSET));
            contentType = ((HttpPut) httpRequest).getEntity().getContentType().getValue();
            break;
        case DELETE:
            httpRequest = new HttpDelete(url);
            break;
        case POST:
            httpRequest = new HttpPost(url);
            ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(parametros, CHARSET));
            contentType = ((HttpPost) httpRequest).getEntity().getContentType().getValue();
            break;
        default:
            break;
        }
        
        // The signature covers the merged URL and body parameters, but only the URL path, not the
        // query string.
        HttpRequestHMAC request = new HttpRequestHMAC(httpRequest.getMethod(), contentType, httpRequest.getURI().getPath(), this.accessKey, this.secretKey, ISO8601Utils.format(new Date()), "1.1.5", UtilsHMAC.convertListToMap(_parametros));

        for (Map.Entry<String, String> item : request.getHeaders().entrySet()) {
            // Headers with empty values are left off the request.
            if (!item.getValue().isEmpty()) {
                httpRequest.addHeader(item.getKey(), item.getValue());
            }
        }

        // The route header is added after the signature headers.
        addHeaderRoute(httpRequest, servletRequest);

        // A new client is built for every call and closed with the response in the finally block.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = httpClient.execute(httpRequest);

        try {
            return tratarRetorno(response);
        } catch (Exception e) {
            throw e;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * For multipart uploads, only the URL's query parameters are signed. The parts of the body are
     * not.
     */
    private String request(String url, MultipartEntityBuilder entity, HttpServletRequest servletRequest) throws Exception {
        HttpPost http = new HttpPost(url);

        List<NameValuePair> _parametros = URLEncodedUtils.parse(new URI(url), CHARSET);

        http.setEntity(entity.build());

        // The content type comes from the built entity, so it includes the multipart boundary the
        // body uses.
        HttpRequestHMAC request = new HttpRequestHMAC(http.getMethod(), http.getEntity().getContentType().getValue(), http.getURI().getPath(), this.accessKey, this.secretKey, ISO8601Utils.format(new Date()), "1.1.5", UtilsHMAC.convertListToMap(_parametros));

        for (Map.Entry<String, String> item : request.getHeaders().entrySet()) {
            if (!item.getValue().isEmpty()) {
                http.addHeader(item.getKey(), item.getValue());
            }
        }

        addHeaderRoute(http, servletRequest);

        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = httpClient.execute(http);

        try {
            return tratarRetorno(response);
        } catch (Exception e) {
            throw e;
        } finally {
            response.close();
            httpClient.close();
        }
    }

    /**
     * With no incoming request, no route header is sent. Otherwise the caller's access key is
     * appended to any incoming route. For example, route "a:b" and Authorization "k1:sig" give
     * "a:b:k1". Without Authorization, this instance's key is used.
     */
    private void addHeaderRoute(HttpRequestBase http, HttpServletRequest servletRequest) {
        if (servletRequest != null) {
            String authorization = servletRequest.getHeader(HttpHeadersHMAC.AUTHORIZATION.getValor());
            String xAppRoute = servletRequest.getHeader(AppHeaders.X_APP_ROUTE.header);

            // Takes the text before the first colon of the incoming Authorization value.
            String _accessKey = (authorization != null) ? authorization.split(":")[0] : this.accessKey;
            http.addHeader(AppHeaders.X_APP_ROUTE.header, (xAppRoute != null) ? xAppRoute + ":" + _accessKey : _accessKey);
        }
    }

    /**
     * Dados através do GET.
     * 
     * @param url
     * @return resposta da requisição
     * @throws Exception
     */
    public String get(String url) throws Exception {
        return request(url, null, Method.GET, null);
    }

    /**
     * Dados através do GET.
     * 
     * @param url
     * @param servletRequest
     * @return resposta da requisição
     * @throws Exception
     */
    public String get(String url, HttpServletRequest servletRequest) throws Exception {
        return request(url, null, Method.GET, servletRequest);
    }

    /**
     * Dados através do PUT.
     * 
     * @param url
     * @param parametros
     * @return resposta da requisição
     * @throws Exception
     */
    public String put(String url, List<NameValuePair> parametros) throws Exception {
        return request(url, parametros, Method.PUT, null);
    }

    /**
     * Dados através do PUT.
     * 
     * @param url
     * @param parametros
     * @param servletRequest
     * @return resposta da requisição
     * @throws Exception
     */
    public String put(String url, List<NameValuePair> parametros, HttpServletRequest servletRequest) throws Exception {
        return request(url, parametros, Method.PUT, servletRequest);
    }

    /**
     * Dados através do DELETE.
     * 
     * @param url
     * @return resposta da requisição
     * @throws Exception
     */
    public String delete(String url) throws Exception {
        return request(url, null, Method.DELETE, null);
    }

    /**
     * Dados através do DELETE.
     * 
     * @param url
     * @param servletRequest
     * @return resposta da requisição
     * @throws Exception
     */
    public String delete(String url, HttpServletRequest servletRequest) throws Exception {
        return request(url, null, Method.DELETE, servletRequest);
    }

    /**
     * Dados através do POST.
     * 
     * @param url
     * @param parametros
     * @return resposta da requisição
     * @throws Exception
     */
    public String post(String url, List<NameValuePair> parametros) throws Exception {
        return request(url, parametros, Method.POST, null);
    }

    /**
     * Dados através do POST.
     * 
     * @param url
     * @param parametros
     * @param servletRequest
     * @return resposta da requisição
     * @throws Exception
     */
    public String post(String url, List<NameValuePair> parametros, HttpServletRequest servletRequest) throws Exception {
        return request(url, parametros, Method.POST, servletRequest);
    }

    /**
     * Dados através do POST.
     * 
     * @param url
     * @param entity
     * @return resposta da requisição
     * @throws Exception
     */
    public String post(String url, MultipartEntityBuilder entity) throws Exception {
        return request(url, entity, null);
    }

    /**
     * Dados através do POST.
     * 
     * @param url
     * @param entity
     * @param servletRequest
     * @return resposta da requisição
     * @throws Exception
     */
    public String post(String url, MultipartEntityBuilder entity, HttpServletRequest servletRequest) throws Exception {
        return request(url, entity, servletRequest);
    }

    /**
     * Tipos de requisição
     */
    public static enum Method {
        GET, PUT, DELETE, POST
    }

}
