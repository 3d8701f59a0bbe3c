/*
 * Records an audit entry for each request after the rest of the filter chain has run, and answers
 * a refresh URI by reloading the shared auditing strategy list. The response is wrapped before the
 * chain runs so that AuditingRequest.accept can read what was written once the chain returns. The
 * executor is created in init, so doFilter depends on init having run first. The client and
 * auditingEntryPoint come from the superclass state, and auditing also needs the client's auditing
 * property switched on.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.auditing.AuditingExecutor;
import com.miretec.oauth.entry.auditing.AuditingRequest;
import com.miretec.oauth.wrapper.AuditingResponseWrapper;

import java.io.IOException;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@WebFilter(filterName = "auditing-filter", initParams = @WebInitParam(name = "exclude", value = "/oauth/*;/oauth/sync/*"))
public class AuditingFilter extends ClientAwareFilter {

    /**
     * Compared case-insensitively with the whole request URI, so "/AUDITING/refresh" matches but
     * the same path behind a context-path prefix does not.
     */
    private String refreshUri = "/auditing/refresh";

    private AuditingExecutor executor;

    @Override
    public void init(FilterConfig filterConfig) {
        super.init(filterConfig);
        executor = new AuditingExecutor();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        // A refresh request ends here: it is not passed down the chain and writes no audit entry.
        if (refreshConfigurations(httpRequest.getRequestURI())) {
            return;
        }
        // 审计拦截器
        if (!(servletResponse instanceof HttpServletResponse)
            || !client.getProperties().getAuditing()) {
            // Non-HTTP responses, or auditing switched off in the client properties, pass through
            // untouched with no wrapping.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // 包装Response，添加审计信息
        AuditingResponseWrapper responseWrapper = new AuditingResponseWrapper((HttpServletResponse) servletResponse);
        // The chain runs first so the audit sees the completed response held by the wrapper.
        filterChain.doFilter(servletRequest, responseWrapper);
        if (null != auditingEntryPoint) {
            // 包装Request，添加审计信息
            AuditingRequest request = AuditingRequest.accept(httpRequest, responseWrapper);
            // Only requests that AuditingRequest marks as available reach the executor; the others
            // are silently skipped.
            if (request.getAvailable()) {
                executor.audit(auditingEntryPoint, request);
            }
        }
    }

    private boolean refreshConfigurations(String requestUri) {
        // Without an auditing entry point (auditing off) there is nothing to reload, and the
        // request goes down the chain.
        if (requestUri.equalsIgnoreCase(refreshUri) && null != auditingEntryPoint) {
            log.info("[==sso==]： reloading auditing configuration... =============");
            List<AuditingStrategy> strategies = auditingEntryPoint.getStrategies();
            // Replaces the shared strategies with the list fetched from the entry point, so later
            // audits use the reloaded set.
            AuditingContext.sharedContext().set(strategies);
            log.info("[==sso==]： successfully finished reload " + strategies.size() + " auditing configuration! =============");
            return true;
        }
        return false;
    }

}
