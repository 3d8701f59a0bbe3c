/*
 * Servlet filter that gates requests marked for SSO sign-in. A request first needs the client's
 * properties, or it gets a 503; a request without an oauth parameter or header is handed to the
 * filter context unchanged. For a marked request the filter lets an already authenticated request
 * through, sends a sensitive URI to the root and a completed session to the local URL, and
 * otherwise runs the authenticator. A successful login is answered with an HTML page rendered from
 * a Velocity template that carries the user, the target address and any session token.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.common.OAuthFilterContext;
import com.miretec.oauth.common.auth.AuthStatus;
import com.miretec.oauth.common.auth.OAuthAuthenticator;
import com.miretec.oauth.domain.raw.SSOUserInfo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

@WebFilter(urlPatterns = {"/*"}, initParams = @WebInitParam(name = "exclude", value = "/oauth/*;/oauth/sync/*"))
public class SSOAuthenticationFilter extends ClientAwareFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Checked before anything else because every later step reads the client properties; a
        // null result is answered with 503 and a starting-up message.
        if (!checkAvailable(response)) {
            return;
        }
        OAuthFilterContext context = new OAuthFilterContext(request, response, filterChain);
        // An oauth parameter or header marks the request; for example, a request with ?oauth=1
        // goes on to the checks below, and a plain one leaves through the context.
        if (!isOAuth(request)) {
            context.continueFilter();
            return;
        }

        // When the authenticator already accepts the request it goes straight down the chain,
        // skipping every redirect below.
        if (OAuthAuthenticator.getInstance().checkStatus(request)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // Compared with the request URI, which excludes the query string, so /admin?oauth=1
        // matches an entry /admin.
        if (client.getProperties().getSensitiveUris().contains(request.getRequestURI())) {	// 敏感URL重定向到首页
            response.sendRedirect("/");
            return;
        }

        if (client.getSessionConverter().isComplete(request.getSession())) {	// 用户转换完整，登录成功
            response.sendRedirect(client.getProperties().getLocalUrl());
            return;
        }

        // SUCCESS renders the redirect page, REDIRECT leaves the response as the authenticator
        // left it, and any other status passes the request on through the context.
        AuthStatus status = OAuthAuthenticator.getInstance().authenticate(context);
        if (status == AuthStatus.SUCCESS) {
            redirect(client.getProperties().getLocalUrl(), context);
        } else if (status != AuthStatus.REDIRECT){
            context.continueFilter();
        }
    }

    private boolean isOAuth(HttpServletRequest request) {
        return null != request.getParameter("oauth") || null != request.getHeader("oauth");
    }

    // A non-blank address expected by the session converter wins over the local URL passed in. The
    // page is written only when the request attribute user holds an SSOUserInfo; without it no
    // body is written here.
    private void redirect(String redirect, OAuthFilterContext filterContext) throws IOException {

        HttpServletRequest request = filterContext.getRequest();
        HttpServletResponse response = filterContext.getResponse();

        String expectRedirect = client.getSessionConverter().expectRedirectUri(request);
        redirect = StringUtils.isNotBlank(expectRedirect) ? expectRedirect : redirect;
        SSOUserInfo userInfo = (SSOUserInfo) request.getAttribute("user");
        if (null != userInfo) {
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            VelocityContext context = new VelocityContext();
            context.put("user", userInfo);
            context.put("redirect", redirect);
            // The token is read from the session, so the template gets it only when a non-blank
            // one was stored there earlier.
            String userToken = (String) request.getSession().getAttribute("token");
            if (StringUtils.isNotBlank(userToken)) {
                context.put("token", userToken);
            }
            // Any template failure is printed and answered with the plain text ERROR, after the
            // content type has already been set to HTML.
            try {
                Template template = Velocity.getTemplate("templates/redirect.vm");
                template.setEncoding("UTF-8");
                template.merge(context, writer);
            } catch (Exception e) {
                e.printStackTrace();
                writer.write("ERROR");
            }
        }
    }

    private boolean checkAvailable(HttpServletResponse response) throws IOException {
        if (null == client.getProperties()) {
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "系统正在启动中...");
            return false;
        }
        return true;
    }

}
