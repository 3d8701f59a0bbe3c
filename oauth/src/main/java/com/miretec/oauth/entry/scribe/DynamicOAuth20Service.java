/*
 * Extends ScribeJava's OAuth20Service with a per-thread callback URL and an access-token check.
 * withCallback and withLegacyRedirect store the callback in a ThreadLocal, so concurrent requests
 * sharing one service instance do not overwrite each other's value; getCallback reads it back on
 * the same thread. checkAccessToken sends a GET with client authentication to the configured
 * check-token URI and parses the JSON reply. The api passed in must be a SecurityServerApi,
 * because the constructor casts it.
 */
package com.miretec.oauth.entry.scribe;

import com.miretec.oauth.utils.JacksonUtil;
import com.github.scribejava.core.builder.api.DefaultApi20;
import com.github.scribejava.core.httpclient.HttpClient;
import com.github.scribejava.core.httpclient.HttpClientConfig;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;

public class DynamicOAuth20Service extends OAuth20Service {

    /**
     * getCallback returns null on a thread that never set a value; a value set earlier on a pooled
     * thread stays until it is set again.
     */
    private ThreadLocal<String> callback = new ThreadLocal<>();

    private SecurityServerApi api;

    public DynamicOAuth20Service(DefaultApi20 api, String apiKey, String apiSecret,
                                 String callback, String defaultScope, String responseType,
                                 String userAgent, HttpClientConfig httpClientConfig,
                                 HttpClient httpClient) {
        super(api, apiKey, apiSecret, callback, defaultScope, responseType,
                userAgent, httpClientConfig, httpClient);
        // Any other DefaultApi20 would throw ClassCastException here;
        // SecurityServerApi.createService passes itself.
        this.api = (SecurityServerApi) api;
    }

    public String getCallback() {
        return this.callback.get();
    }

    public CheckTokenResult checkAccessToken(String accessToken) throws InterruptedException,
            ExecutionException, IOException {
        OAuthRequest request = this.createCheckTokenRequest(accessToken);
        Response response = this.execute(request);
        // A blank body returns CheckTokenResult.empty() instead of being parsed.
        if (StringUtils.isNotBlank(response.getBody()))
            return JacksonUtil.fromJson(response.getBody(), CheckTokenResult.class);
        return CheckTokenResult.empty();
    }

    public DynamicOAuth20Service withCallback(String callback) {
        this.callback.set(callback);
        return this;
    }

    public DynamicOAuth20Service withLegacyRedirect(String redirect) {
        this.callback.set(this.buildLegacyCallback(redirect));
        return this;
    }

    private String buildLegacyCallback(String redirect) {
        // Appends the encoded redirect as a query parameter. For example, redirect URI "/cb" and
        // redirect "/p?q=1" give "/cb?redirect=%2Fp%3Fq%3D1", and "/cb?x=1" gives
        // "/cb?x=1&redirect=...".
        String callbackUrl = this.api.getProperties().getRedirectUri();
        try {
            if (StringUtils.isBlank(redirect)) return callbackUrl;
            String separator = callbackUrl.contains("?") ? "&" : "?";
            return callbackUrl
                    + separator
                    + "redirect="
                    + URLEncoder.encode(redirect, "UTF-8");
        }catch (UnsupportedEncodingException e){
            // Java always supports UTF-8, so this branch does not run in practice; it would fall
            // back to the plain redirect URI.
            return callbackUrl;
        }
    }

    protected OAuthRequest createCheckTokenRequest(String token) {
        OAuthRequest request = new OAuthRequest(Verb.GET, api.getProperties().getCheckAccessTokenUri());
        // Client credentials are added with the api's client authentication scheme before the
        // token parameter is added.
        api.getClientAuthentication().addClientAuthentication(request, getApiKey(), getApiSecret());
        request.addParameter("token", token);
        return request;
    }

}
