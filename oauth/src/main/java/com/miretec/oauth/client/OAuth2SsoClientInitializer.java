/*
 * Keeps one process-wide Initializer holding the SSO client, its authentication and auditing entry
 * points, the client token and the sync transformers, and exposes it through static methods.
 * initialize stores the client, defaults its properties, marks the state initialized and builds
 * the entry points. It then wires them into every OAuth2SsoInitializeAware queued by register,
 * fetches a client token and, when auditing is on, loads the auditing strategies into
 * AuditingContext. Awares registered after that point are wired at once instead of queued, and
 * clientToken later refreshes the token lazily through the authentication entry point.
 */
package com.miretec.oauth.client;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.common.OAuth2SsoInitializeAware;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncTransformer;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.domain.raw.Domain;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.AuthenticationEntryPoint;
import com.miretec.oauth.entry.ScribeAuthenticationEntryPoint;
import com.miretec.oauth.entry.auditing.RestClientAuditingEntryPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * 客户端初始化
 *
 */
@Slf4j
public abstract class OAuth2SsoClientInitializer {

    private static Initializer getInitializer() {
        return Initializer.instance;
    }

    /**
     * 初始化集成信息
     *
     * @param savedClient 配置信息
     */
    public synchronized static void initialize(OAuth2SsoClient savedClient) {
        // A null client leaves the shared state unchanged.
        if (savedClient == null) {
            return;
        }
        Initializer initializer = getInitializer();
        initializer.setClient(savedClient);
        // Runs before the properties are read below; a client without properties gets a new
        // OAuth2SsoProperties.
        assignDefault(savedClient);
        //init flag
        initializer.setInitialized(true);
        //捕获SSO认证信息
        AuthenticationEntryPoint authenticationEntryPoint = new ScribeAuthenticationEntryPoint();
        authenticationEntryPoint.configure(savedClient.getProperties());
        initializer.setAuthenticationEntryPoint(authenticationEntryPoint);
        //设置审计切面
        if (savedClient.getProperties().getAuditing()) {
            // Created before the queued awares are wired, so they receive it; with auditing off
            // they receive a null auditing entry point.
            initializer.setAuditingEntryPoint(new RestClientAuditingEntryPoint(savedClient.getProperties()));
        }
        for (OAuth2SsoInitializeAware aware : initializer.registries) {
            doInitialize(aware);
        }
        //清空初始化数据
        initializer.clearRegistry();
        //进行认证逻辑
        log.info("[==sso==]: start authenticating... =============");
        // authenticate only stores the given token and returns it, so a null token from the entry
        // point ends initialization here, after the awares are wired but before auditing
        // strategies are loaded.
        OAuthSSOToken token = authenticate(authenticationEntryPoint.getClientToken());
        if (null == token) {
            log.error("[==sso==]: fatal error occurred! Can't pull access token!");
            return;
        }
        log.info("[==sso==]: client authentication finished successfully! =============");
        log.info("[==sso==]: token will be expired in {}", token.getExpiresIn());
        //进行审计逻辑
        if (savedClient.getProperties().getAuditing()) {
            log.info("[==sso==]: auditing is on, fetching auditing configurations... =============");
            List<AuditingStrategy> strategies = initializer.auditingEntryPoint.getStrategies();
            AuditingContext.sharedContext().set(strategies);
            log.info("[==sso==]: fetched {} strategy to auditing! ==========", strategies.size());
        }
        log.info("[==sso==]: sso filter initialized!=============");
    }


    /**
     * 注册初始相关配置
     *
     * @param aware 前置事件
     */
    public static void register(OAuth2SsoInitializeAware aware) {
        //如果已经初始化则直接注入，否则等待初始化
        Initializer initializer = getInitializer();
        // Queued awares are wired once by initialize and the queue is then dropped, so late
        // callers must be wired immediately.
        if (initializer.isInitialized()) {
            doInitialize(aware);
        } else {
            initializer.addRegistry(aware);
        }
    }

    private static void assignDefault(OAuth2SsoClient client) {
        if (null == client.getProperties()) {
            client.setProperties(new OAuth2SsoProperties());
        }
    }

    private static void doInitialize(OAuth2SsoInitializeAware aware) {
        Initializer initializer = getInitializer();
        // A SyncTransformer is also indexed by its uri() for acceptTransform; a second transformer
        // with the same uri replaces the first.
        if (aware instanceof SyncTransformer) {
            initializer.addSyncTransformer((SyncTransformer) aware);
        }
        aware.setClient(initializer.client);
        aware.setAuthenticationEntryPoint(initializer.authenticationEntryPoint);
        aware.setAuditingEntryPoint(initializer.auditingEntryPoint);
    }


    /**
     * Returns null when no transformer was registered for exactly this uri.
     */
    public static SyncTransformer<? extends Domain, ?> acceptTransform(String uri) {
        return getInitializer().acceptTransform(uri);
    }

    /**
     * 是否初始化完毕
     *
     * @return 是否初始化完毕
     */
    public static boolean isInitialized() {
        return getInitializer().isInitialized();
    }

    /**
     * 获取oauth客户端配置
     *
     * @return 客户端oauth配置
     */
    public static OAuth2SsoClient getClient() {
        return getInitializer().getClient();
    }

    /**
     * 是否认证成功
     *
     * @return 是否认证成功
     */
    public static boolean authenticated() {
        // True once any token has been stored, even if it has since expired; no refresh is
        // triggered.
        return getInitializer().authenticated();
    }

    /**
     * Client 认证
     *
     * @param token oauth token
     * @return oauth token
     */
    public static OAuthSSOToken authenticate(OAuthSSOToken token) {
        // Does no network work itself: it only replaces the cached token, which clientToken
        // refreshes if it is null or expired.
        getInitializer().setClientToken(token);
        return token;
    }

    /**
     * Client认证凭据
     *
     * @return oauth token
     */
    public static OAuthSSOToken clientToken() {
        // Unlike authenticated, this may call the authentication entry point to obtain a new
        // token.
        return getInitializer().getClientToken();
    }

    /**
     * 认证感应的终点
     *
     * @return 认证感应的终点
     */
    public static AuthenticationEntryPoint entryPoint() {
        return getInitializer().getAuthenticationEntryPoint();
    }

    private static class Initializer {
        /**
         * Eagerly created single instance; every static method of the outer class reads or writes
         * this one object.
         */
        private static final Initializer instance = new Initializer();

        @Getter
        private List<OAuth2SsoInitializeAware>                    registries = new ArrayList<>();

        @Getter
        @Setter
        private OAuth2SsoClient client;

        @Getter
        @Setter
        private AuthenticationEntryPoint authenticationEntryPoint;

        @Getter
        @Setter
        private AuditingEntryPoint auditingEntryPoint;

        @Setter
        private OAuthSSOToken clientToken;

        @Setter
        @Getter
        private boolean                                           initialized = false;

        @Getter
        private Map<String, SyncTransformer<? extends Domain, ?>> transformers = new HashMap<>();

        private void addRegistry(OAuth2SsoInitializeAware registry) {
            this.registries.add(registry);
        }

        private void addSyncTransformer(SyncTransformer<? extends Domain, ?> transformer) {
            this.transformers.put(transformer.uri(), transformer);
        }


        private boolean authenticated() {
            return clientToken != null;
        }

        /**
         * Synchronized, so callers that find the token null or expired refresh it one at a time,
         * and a caller arriving after a refresh reuses the new token unless it is also null or
         * expired.
         */
        private synchronized OAuthSSOToken getClientToken() {
            if (clientToken == null || clientToken.isExpired()) {
                this.clientToken = authenticationEntryPoint.getClientToken();
            }
            return clientToken;
        }

        private void clearRegistry() {
            // Set to null rather than emptied; register stops queueing once initialized is true,
            // so nothing adds to the list after initialize.
            this.registries = null;
        }

        private SyncTransformer<? extends Domain, ?> acceptTransform(String uri) {
            return transformers.get(uri);
        }
    }

}
