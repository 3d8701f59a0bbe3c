/*
 * Holds OAuth2 single sign-on settings and builds absolute URLs from them. Relative paths are
 * expanded by prefixing serverUrl, or localUrl for the redirect URI, whenever a value does not
 * start with "http". Several getters and setters write the expanded URL back into the field, so
 * the base URL in effect at that first expansion is fixed from then on. initialize() forces these
 * expansions. getLoginUri assembles the authorization request URL with client id, scope, a random
 * state and the encoded callback.
 */
package com.miretec.oauth.configuration;

import com.miretec.oauth.builder.TypedMapBuilder;
import com.miretec.oauth.domain.data.Tuple;
import com.miretec.oauth.utils.OAuth2Utils;
import com.miretec.oauth.utils.OAuthStateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OAuth2SsoProperties {

    public static final String DEFAULT_LOGIN_PATH = "/login";

    public static final String DEFAULT_LOG_OUT_PATH = "/logout";

    public static final String DEFAULT_REDIRECT_URI = "/oauth/callback";

    public static final String DEFAULT_SCOPE = "client";

    public static final String DEFAULT_USER_PATH = "/api/login/user-info";

    public static final String DEFAULT_CHECK_PATH = "/api/login/oauth/check_token";

    public static final String DEFAULT_TOKEN_PATH = "/api/login/oauth/token";

    /**
     * These defaults are relative paths; the getters below prefix them with serverUrl unless
     * overridden with a full URL.
     */
    public static final String DEFAULT_AUDITING_FETCH_URI = "/api/data/auditing-strategies/fetch";

    public static final String DEFAULT_AUDITING_URI = "/api/auditing/auditing";

    public static final String DEFAULT_SYNC_URI = "/api/data/external-users/sync";

    // Source of the unpredictable part of the OAuth state parameter
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Base for the redirect URI only; every other relative path uses serverUrl.
     */
    private String localUrl = "http://localhost:8080";

    private String serverUrl = "http://localhost:8000";

    private String clientId = "test";

    private String clientSecret = "123456";

    private String redirectUri = DEFAULT_REDIRECT_URI;

    private String accessTokenUri = DEFAULT_TOKEN_PATH;

    private boolean autoRedirect = false;

    private String userAuthorizationUri = DEFAULT_LOGIN_PATH;

    private String userLogoutUri = DEFAULT_LOG_OUT_PATH;

    private String checkAccessTokenUri = DEFAULT_CHECK_PATH;

    private String userInfoUri = DEFAULT_USER_PATH;

    private String scope = DEFAULT_SCOPE;

    private String syncUri = DEFAULT_SYNC_URI;

    private Boolean auditing = false;

    private String auditingUri = DEFAULT_AUDITING_URI;

    private String auditingFetchUri = DEFAULT_AUDITING_FETCH_URI;

    private Set<String> sensitiveUris = new HashSet<>();

    private Set<String> allowUris = new HashSet<>();

    private Class<?> userProviderClass;

    private String cookiePath = "/";

    private Tuple<String> rewrite;


    // PROPERTIES

    public String getRedirectUri(){
        if (!redirectUri.startsWith("http"))
            redirectUri = localUrl+redirectUri;
        return redirectUri;
    }

    public String getAccessTokenUri(){
        if (!accessTokenUri.startsWith("http"))
            accessTokenUri = serverUrl+accessTokenUri;
        return accessTokenUri;
    }

    public String getUserAuthorizationUri(){
        if (!userAuthorizationUri.startsWith("http"))
            userAuthorizationUri = serverUrl+userAuthorizationUri;
        return userAuthorizationUri;
    }

    public void setUserAuthorizationUri(String userAuthorizationUri) {
        this.userAuthorizationUri =
                userAuthorizationUri.startsWith("http")?userAuthorizationUri:serverUrl+userAuthorizationUri;
    }

    public String getUserLogoutUri() {
        if (!userLogoutUri.startsWith("http"))
            userLogoutUri = serverUrl+userLogoutUri;
        return userLogoutUri;
    }

    public void setUserLogoutUri(String userLogoutUri) {
        this.userLogoutUri = userLogoutUri.startsWith("http")?userLogoutUri:serverUrl+userLogoutUri;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * Returns the expanded URL through the assignment expression while also storing it, like the
     * other expanding getters.
     */
    public String getCheckAccessTokenUri() {
        if (checkAccessTokenUri.startsWith("http"))
            return checkAccessTokenUri;
        return checkAccessTokenUri = serverUrl+checkAccessTokenUri;
    }

    public void setCheckAccessTokenUri(String checkAccessTokenUri) {
        this.checkAccessTokenUri = checkAccessTokenUri.startsWith("http")?
                checkAccessTokenUri:serverUrl+checkAccessTokenUri;
    }

    public String getUserInfoUri() {
        if (!userInfoUri.startsWith("http"))
            userInfoUri = serverUrl+userInfoUri;
        return userInfoUri;
    }

    public void setUserInfoUri(String userInfoUri) {
        this.userInfoUri = userInfoUri.startsWith("http")?userInfoUri:serverUrl+userInfoUri;
    }

    /**
     * Computes absolute URLs locally without storing them, so it does not depend on initialize()
     * having run. Only redirect_uri is URL-encoded here; the other parameters reach mapToQuery as
     * they are.
     */
    public String getLoginUri(String redirect) throws UnsupportedEncodingException {
        String prefix = userAuthorizationUri.startsWith("http")?userAuthorizationUri:
                serverUrl+userAuthorizationUri;
        String redirectUrl = redirectUri.startsWith("http")?redirectUri:localUrl+redirectUri;
        // nextDouble() is in [0, 1), so the random part is a decimal string below 1000, such as
        // "523.7…". OAuthStateUtils.build combines it with the caller's redirect target.
        String state = OAuthStateUtils.build(String.valueOf(STATE_RANDOM.nextDouble()*1000),redirect);
        return prefix+OAuth2Utils.mapToQuery(TypedMapBuilder.stringMapBuilder()
            .with("client_id",clientId).with("response_type","code")
            .with("scope",scope).with("state",state).with("redirect_uri", URLEncoder.encode(redirectUrl,"UTF-8"))
            .build());
    }

    /**
     * Calls getters for their side effect of storing expanded URLs, fixing the base URL now. The
     * two auditing getters do not store, so their calls change nothing.
     */
    public void initialize() {
        getAccessTokenUri();
        getAuditingFetchUri();
        getAuditingUri();
        getCheckAccessTokenUri();
        getRedirectUri();
        getUserAuthorizationUri();
        getUserLogoutUri();
    }

    /**
     * Expands on every call without storing, so this getter and the next two follow later changes
     * to serverUrl.
     */
    public String getAuditingUri() {
        return auditingUri.startsWith("http") ? auditingUri: serverUrl+auditingUri;
    }

    public String getSyncUri() {
        return syncUri.startsWith("http") ? syncUri: serverUrl+syncUri;
    }

    public String getAuditingFetchUri() {
        return auditingFetchUri.startsWith("http") ? auditingFetchUri: serverUrl+auditingFetchUri;
    }

}
