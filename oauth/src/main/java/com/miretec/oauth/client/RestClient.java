/*
 * Wraps Apache HttpClient in a fluent builder. RestClientBuilder collects url, method, params,
 * body, headers and charset, then picks a resolver from resolverMap to turn them into an HttpGet,
 * HttpPost or HttpPut, adds headers and the shared timeout config, and wraps the request in a
 * RestClient. That RestClient sends it through one of two static HTTP clients chosen by URI scheme
 * and converts a 200 response into text, parsed JSON, bytes or a buffered entity according to the
 * responseType in effect. Another status or an unknown host goes to the error consumer if one is
 * set and is thrown otherwise; execute(Consumer) also routes any IOException there.
 */
package com.miretec.oauth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.common.Consumer;
import com.miretec.oauth.common.OAuthContext;
import com.miretec.oauth.utils.CastUtils;
import com.miretec.oauth.utils.JacksonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RestClient {

    private final static Logger                                            logger = LoggerFactory
            .getLogger(RestClient.class);

    /**
     * Shared by every RestClient instance: client serves non-https URIs and sslClient serves https
     * ones.
     */
    private final static CloseableHttpClient                               client;
    private final static CloseableHttpClient                               sslClient;
    private final static RequestConfig                                     requestConfig;
    private final static Map<HttpMethod, HttpMethodResolver>               resolverMap;

    /**
     * Built once by RestClientBuilder.build; each RestClient wraps a single request, whose
     * connection is released after every execution.
     */
    private final HttpRequestBase                                          request;

    private Consumer<HttpEntity>                                           consumer;

    private Consumer<RestClientException>                                  errorConsumer;

    private TypeReference<?>                                               typeReference;

    /**
     * Kept on the instance, so executeForMap, executeForString and execute(TypeReference) change
     * what a later plain execute() returns.
     */
    private ResponseType                                                   responseType = ResponseType.NORMAL;

    private RestClient(HttpRequestBase request) {
        this.request = request;
    }

    public static RestClientBuilder create() {
        return new RestClientBuilder();
    }

    private static TypedMapBuilder<HttpMethod, HttpMethodResolver> resolverBuilder() {
        return TypedMapBuilder.builder();
    }

    /**
     * Uses an SSLContext built with no custom key or trust material; if building it fails the
     * stack trace is printed and null is returned, leaving sslClient null.
     */
    private static CloseableHttpClient createSSLClient() {
        try {
            SSLContext context = SSLContextBuilder.create().build();
            SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(context);
            return HttpClients.custom().setSSLSocketFactory(factory).build();
        } catch (NoSuchAlgorithmException |
                KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    static {
        client = HttpClients.createDefault();
        sslClient = createSSLClient();
        // Applies a 3000 ms connect timeout to every request through buildRequest; no socket
        // timeout is set in this config.
        requestConfig = RequestConfig.custom().setConnectTimeout(3000).setAuthenticationEnabled(true).build();

        // Only GET, POST and PUT have resolvers; buildRequest falls back to the GET resolver for
        // the other HttpMethod values, so for example DELETE is sent as a GET.
        resolverMap = resolverBuilder()
                .with(HttpMethod.GET, new HttpGetResolver())
                .with(HttpMethod.POST, new HttpPostResolver())
                .with(HttpMethod.PUT, new HttpPutResolver())
                .build();
    }

    @SneakyThrows
    public static void destroy() {
        // Closes the clients shared by every RestClient, not just this one; the null checks cover
        // sslClient when createSSLClient returned null.
        if ( null != client) {
            client.close();
        }
        if ( null != sslClient) {
            sslClient.close();
        }
    }

    public RestClient onError(Consumer<RestClientException> errorConsumer) {
        this.errorConsumer = errorConsumer;
        return this;
    }

    /**
     * With an error consumer set, the exception is handed over and execution continues, so
     * innerExecute then returns null; without one it is thrown to the caller.
     */
    private void handleError(RestClientException e) {
        if (null != errorConsumer) {
            errorConsumer.accept(e);
        } else {
            throw e;
        }
    }

    public RestClient responseType(ResponseType responseType) {
        this.responseType = responseType;
        return this;
    }

    /**
     * The consumer is stored first, so innerExecute passes it the raw entity of a 200 response
     * before resolving it with the current responseType; the resolved value is discarded and
     * IOExceptions go through handleError.
     */
    public void execute(Consumer<HttpEntity> consumer) {
        this.consumer = consumer;
        try {
            execute();
        } catch (IOException e) {
            handleError(new RestClientException(e.getMessage(), e));
        }
    }

    /**
     * Sets JSON on this instance; the text is parsed by the single-argument JacksonUtil.fromJson
     * unless an earlier execute(TypeReference) on this instance left a type reference.
     */
    public Map<String, Object> executeForMap() throws IOException {
        responseType = ResponseType.JSON;
        return innerExecute();
    }

    public String executeForString() throws IOException {
        responseType = ResponseType.TEXT;
        return innerExecute();
    }

    /**
     * Uses responseType as set; by default that is NORMAL, which returns the HttpEntity buffered
     * in memory.
     */
    public <T> T execute() throws IOException {
        return innerExecute();
    }

    /**
     * IOExceptions are printed and turned into a null result, while a RestClientException from a
     * non-200 status still reaches the caller when no error consumer is set.
     */
    public <T> T execute(TypeReference<T> typeReference) {
        responseType = ResponseType.JSON;
        this.typeReference = typeReference;
        try {
            return innerExecute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only status 200 counts as success; any other code, including 201 or 204, becomes a
     * RestClientException carrying the StatusLine as its bind value.
     */
    private <T> T innerExecute() throws IOException {
        CloseableHttpClient client = getClient();
        try (CloseableHttpResponse response = client.execute(request)) {
            StatusLine statusLine = response.getStatusLine();
            if (HttpStatus.SC_OK == statusLine.getStatusCode()) {
                HttpEntity entity = response.getEntity();
                if (consumer != null) {
                    consumer.accept(entity);
                }
                return resolveResponse(entity);
            } else {
                int requestCode = statusLine.getStatusCode();
                logger.error(request.getURI() + "接口调用失败，code:" + requestCode);
                handleError(new RestClientException("网络请求状态异常！代码：" + requestCode, null, statusLine));
            }
        } catch (UnknownHostException e) {
            // Other IOExceptions propagate from here; the log line below only runs when an error
            // consumer absorbed this one, since handleError otherwise throws.
            handleError(new RestClientException(e.getMessage(), e));
            logger.error("未知的请求地址！");
        } finally {
            // Runs on every path, including after handleError throws.
            request.releaseConnection();
        }
        return null;
    }

    /**
     * Every branch reads the body while the response is still open, since innerExecute closes it
     * right after; the cast to T is unchecked, so a mismatched T fails only where the caller uses
     * the value.
     */
    private <T> T resolveResponse(HttpEntity entity) throws IOException {
        switch (responseType) {
            case TEXT:
                return CastUtils.cast(EntityUtils.toString(entity));
            case NORMAL:
                // Buffered, because the response and its connection are closed before the caller
                // reads the entity.
                return CastUtils.cast(new BufferedHttpEntity(entity));
            case JSON:
                if (typeReference != null) {
                    return JacksonUtil.fromJson(EntityUtils.toString(entity), typeReference);
                }
                return JacksonUtil.fromJson(EntityUtils.toString(entity));
            case BINARY: {
                // try-with-resources closes the content stream once all bytes are copied into the
                // array.
                try (InputStream in = entity.getContent()) {
                    return CastUtils.cast(IOUtils.toByteArray(in));
                }
            }
            default:
                return CastUtils.cast(entity);
        }
    }

    private CloseableHttpClient getClient() {
        // Chooses by exact scheme string: "https" uses sslClient, every other scheme uses the
        // default client.
        return request.getURI().getScheme().equals("https") ? sslClient : client;
    }

    private enum ResponseType {
        NORMAL,
        TEXT,
        JSON,
        BINARY

    }

    /**
     * The nested exception is kept in its own field and not passed to super, so getCause() is null
     * and callers read it through getNested; bind carries extra data such as the StatusLine of a
     * failed request.
     */
    public static class RestClientException extends RuntimeException {

        private static final long serialVersionUID = 4741281547788724661L;

        private Exception nested;
        private Object    bind;

        public RestClientException(String message, Exception nested) {
            super(message);
            this.nested = nested;
        }

        public RestClientException(String message, Exception nested, Object bind) {
            super(message);
            this.nested = nested;
            this.bind = bind;
        }

        public RestClientException(String message) {
            super(message);
        }

        /**
         * Unchecked cast to the caller's chosen type; for status errors the value is an
         * org.apache.http.StatusLine.
         */
        public <T> T getBind() {
            return CastUtils.cast(this.bind);
        }

        public void setBind(Object bind) {
            this.bind = bind;
        }

        public Exception getNested() {
            return nested;
        }
    }


    public enum HttpMethod {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,
        OPTIONS,
        TRACE
    }

    /**
     * Turns a builder into a request with its url and entity; headers and the timeout config are
     * added afterwards by buildRequest.
     */
    private interface HttpMethodResolver {
        HttpRequestBase resolve(RestClientBuilder builder);
    }

    private static class HttpGetResolver implements HttpMethodResolver {

        @Override
        public HttpRequestBase resolve(RestClientBuilder builder) {

            if (MapUtils.isNotEmpty(builder.getParams())) {
                // Names and values are URL encoded in the builder's charset, and a null value is
                // written as "null". Example: url "/a?x=1" with params {y=2} becomes "/a?x=1&y=2".
                // The builder's url is rewritten, so building the same builder twice appends the
                // parameters twice.
                StringBuilder paramBuilder = new StringBuilder(builder.getUrl().contains("?") ? "&" : "?");
                // Puts an & between pairs but not before the first, whose separator was chosen
                // above.
                boolean first = true;
                for (Map.Entry<String, Object> entry : builder.getParams().entrySet()) {
                    if (!first) {
                        paramBuilder.append("&");
                    }
                    first = false;
                    paramBuilder.append(URLEncoder.encode(entry.getKey(), builder.getCharset())).append("=")
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), builder.getCharset()));
                }
                builder.url(builder.getUrl() + paramBuilder.toString());
            }
            return new HttpGet(builder.getUrl());
        }
    }

    private static class HttpPostResolver implements HttpMethodResolver {

        @Override
        public HttpRequestBase resolve(RestClientBuilder builder) {
            HttpPost post = new HttpPost(builder.getUrl());
            // A non-blank body wins: params are then ignored and the body is sent as JSON;
            // otherwise the params become a form body.
            HttpEntity entity = StringUtils.isNotBlank(builder.getBody()) ?
                    buildJson(builder) : buildFormData(builder);
            post.setEntity(entity);
            return post;
        }

        protected HttpEntity buildJson(RestClientBuilder clientBuilder) {
            // Added to the builder's header map, not to the request, and copied onto the request
            // by buildRequest.
            clientBuilder.addHeader("Content-Type", "application/json;charset=UTF-8");
            Charset charset = clientBuilder.getCharset();
            // Encoded in the builder charset, which is the JVM default when none was set.
            StringEntity entity = new StringEntity(clientBuilder.getBody(), charset);
            entity.setContentEncoding(charset.toString());
            entity.setContentType("application/json");
            return entity;
        }

        protected HttpEntity buildFormData(RestClientBuilder clientBuilder) {
            // Null values are skipped, and if nothing remains the result is null and the request
            // has no body; example: params {a=1, b=null} give the form a=1.
            Map<String, Object> params = clientBuilder.getParams();
            List<NameValuePair> list = new ArrayList<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (null != entry.getValue()) {
                    list.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
                }
            }
            if (CollectionUtils.isNotEmpty(list)) {
                return new UrlEncodedFormEntity(list, clientBuilder.getCharset());
            }
            return null;
        }
    }

    /**
     * Same entity rules as POST through the inherited buildJson and buildFormData; only the
     * request type differs.
     */
    private static class HttpPutResolver extends HttpPostResolver {

        private HttpPutResolver() {
            super();
        }

        @Override
        public HttpRequestBase resolve(RestClientBuilder builder) {
            HttpPut put = new HttpPut(builder.getUrl());
            HttpEntity entity = StringUtils.isNotBlank(builder.getBody()) ?
                    buildJson(builder) : buildFormData(builder);
            put.setEntity(entity);
            return put;
        }
    }


    public static class RestClientBuilder {
        private String           url;
        /**
         * GET unless method or post is called.
         */
        private HttpMethod       method = HttpMethod.GET;
        private Map<String, Object> params;
        private String           body;
        private Map<String, String> headers;
        private List<Multipart> multipartList;
        private boolean          multipart;
        private String           charset;

        public String getUrl() {
            return url;
        }

        public RestClientBuilder url(String url) {
            this.url = url;
            return this;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public RestClientBuilder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RestClientBuilder get() {
            this.method = HttpMethod.GET;
            return this;
        }

        /**
         * The access token is read and captured into the header map when this method runs, not
         * when the request executes.
         */
        public RestClientBuilder withCredentials() {
            addHeader("Authorization", "Bearer " + OAuthContext.clientToken().getAccessToken());
            return this;
        }

        public RestClientBuilder post() {
            this.method = HttpMethod.POST;
            return this;
        }

        public RestClientBuilder multipart() {
            this.multipart = true;
            return this;
        }

        public boolean isMultipart() {
            return multipart;
        }

        public Map<String, Object> getParams() {
            if (null == params) {
                this.params = new HashMap<>();
            }
            return params;
        }

        /**
         * Stores the given map itself, so later addParam calls write into the caller's map; null
         * is allowed and getParams then replaces it with an empty map.
         */
        public RestClientBuilder queryParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public RestClientBuilder addParam(String key, Object value) {
            if (null == this.params) {
                this.params = new HashMap<>();
            }
            this.params.put(key, value);
            return this;
        }

        public RestClientBuilder charset(String charset) {
            this.charset = charset;
            return this;
        }

        public Charset getCharset() {
            // Blank or null means the JVM default charset; an unknown name makes Charset.forName
            // throw, which happens while the request is being built.
            return StringUtils.isBlank(charset) ? Charset.defaultCharset() : Charset.forName(charset);
        }

        public RestClientBuilder addMultipartBody(String name, String filename, Object data) {
            if (null == multipartList) {
                this.multipartList = new ArrayList<>();
            }
            this.multipartList.add(new Multipart(name, filename, data));
            return this;
        }

        public List<Multipart> getMultipartList() {
            if (null == multipartList) {
                this.multipartList = new ArrayList<>();
            }
            return multipartList;
        }

        public String getBody() {
            return body;
        }

        public RestClientBuilder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Serialized to JSON immediately via JacksonUtil.toJson; a String argument binds to the
         * other overload and is sent unchanged.
         */
        public RestClientBuilder body(Object body) {
            this.body = JacksonUtil.toJson(body);
            return this;
        }

        public Map<String, String> getHeaders() {
            if (null == headers) {
                this.headers = new HashMap<>();
            }
            return headers;
        }

        public RestClientBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RestClientBuilder addHeader(String key, String value) {
            if (null == this.headers) {
                this.headers = new HashMap<>();
            }
            this.headers.put(key, value);
            return this;
        }

        private HttpRequestBase buildRequest() {
            HttpMethodResolver resolver = MapUtils.getObject(resolverMap,
                    method, resolverMap.get(HttpMethod.GET));

            // The resolver may rewrite this builder's url for GET or add a Content-Type header for
            // POST and PUT, so headers are read only after it runs.
            HttpRequestBase request = resolver.resolve(this);

            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }

            request.setConfig(requestConfig);
            return request;
        }

        public RestClient build() {
            // Each call builds a fresh request from the builder's current state, so one builder
            // can produce several RestClients.
            HttpRequestBase request = buildRequest();
            return new RestClient(request);
        }

        @AllArgsConstructor
        private static class Multipart {

            private final String name;
            private final String filename;
            private final Object data;
        }
    }

}
