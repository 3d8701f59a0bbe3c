/*
 * Base class for components that need the SSO client and both entry points. Each instance
 * registers itself with OAuth2SsoClientInitializer as it is constructed. The three setters store
 * the injected objects in protected fields for subclasses.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.client.OAuth2SsoClientInitializer;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.AuthenticationEntryPoint;

public abstract class OAuth2PostAware implements OAuth2SsoInitializeAware {
    protected OAuth2SsoClient client;
    protected AuthenticationEntryPoint authenticationEntryPoint;
    protected AuditingEntryPoint auditingEntryPoint;

    /**
     * Registration runs in the constructor, and the fields hold null until the setters are called.
     */
    public OAuth2PostAware() {
        OAuth2SsoClientInitializer.register(this);
    }

    @Override
    public void setClient(OAuth2SsoClient client) {
        this.client = client;
    }

    @Override
    public void setAuthenticationEntryPoint(AuthenticationEntryPoint entryPoint) {
        this.authenticationEntryPoint = entryPoint;
    }

    @Override
    public void setAuditingEntryPoint(AuditingEntryPoint entryPoint) {
        this.auditingEntryPoint = entryPoint;
    }
}
