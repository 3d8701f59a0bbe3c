/*
 * Base for the SSO filters: joins the client and entry-point state inherited from OAuth2PostAware
 * with the servlet Filter lifecycle, logging the concrete class on init and dropping the client
 * and authentication entry point references on destroy.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.OAuth2PostAware;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class ClientAwareFilter extends OAuth2PostAware implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
        log.info("[sso filter] {} initialized!", getClass().getName());
    }

    @Override
    public void destroy() {
        this.client = null;
        this.authenticationEntryPoint = null;
    }
}
