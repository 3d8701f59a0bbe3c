/*
 * Base for sync transformers that need the SSO client and the two entry points. The constructor
 * registers each new instance with OAuth2SsoClientInitializer, and the three setters store what is
 * handed in into protected fields for subclasses to read.
 */
package com.miretec.oauth.configuration.sync;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.common.OAuth2SsoInitializeAware;
import com.miretec.oauth.domain.raw.Domain;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.AuthenticationEntryPoint;

/**
 * 客户端感知的同步转换器<br>
 * 构造时向OAuth2SsoClientInitializer注册，以便注入客户端和切入点
 *
 * @param <T> 原始数据
 * @param <R> 目的数据
 */
public abstract class ClientAwareSyncTransformer<T extends Domain, R> implements SyncTransformer<T, R>, OAuth2SsoInitializeAware {

    /**
     * Null until setClient runs, and the two entry-point fields stay null until their setters run.
     */
    protected OAuth2SsoClient client;
    protected AuthenticationEntryPoint authenticationEntryPoint;
    protected AuditingEntryPoint auditingEntryPoint;

    public ClientAwareSyncTransformer() {

        // Runs from the base constructor, so every subclass instance is registered before its own
        // constructor body executes.
        OAuth2SsoClientInitializer.register(this);
    }

    /**
     * 设置鉴权切入点
     *
     * @param auditingEntryPoint 鉴权切入点
     */
    @Override
    public void setAuditingEntryPoint(AuditingEntryPoint auditingEntryPoint) {

        this.auditingEntryPoint = auditingEntryPoint;
    }

    /**
     * 设置登录切入点
     *
     * @param authenticationEntryPoint 登录切入点
     */
    @Override
    public void setAuthenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint) {

        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Override
    public void setClient(OAuth2SsoClient client) {

        this.client = client;
    }
}
