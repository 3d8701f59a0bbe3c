/*
 * Callback contract through which the SSO client and the authentication and auditing entry points
 * are handed to a component after it is constructed.
 */
package com.miretec.oauth.common;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.entry.AuditingEntryPoint;
import com.miretec.oauth.entry.AuthenticationEntryPoint;

public interface OAuth2SsoInitializeAware {

    void setClient(OAuth2SsoClient client);

    void setAuthenticationEntryPoint(AuthenticationEntryPoint entryPoint);

    void setAuditingEntryPoint(AuditingEntryPoint entryPoint);
}
