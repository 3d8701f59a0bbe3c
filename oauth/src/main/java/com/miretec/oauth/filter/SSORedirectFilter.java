/*
 * Handles the authorization-code callback at /oauth/callback: it exchanges the code for a token,
 * loads the user info, converts it into a local session and renders a Velocity page carrying the
 * redirect target. Velocity is configured once in init to load templates from the classpath, so
 * render depends on init. A request with a blank code or state ends with 403, a null token ends
 * with 500, and a blank access token logs out and redirects to the entry point's URL. The request
 * is never passed down the filter chain.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.client.DefaultOAuth2SsoClient;
import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.domain.OAuthSSOToken;
import com.miretec.oauth.domain.raw.SSOUserInfo;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.utils.OAuthStateUtils;
import com.miretec.oauth.utils.UserConvertUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * sso client 授权码回调过滤器
 **/
@WebFilter(filterName = "authentication-filter", urlPatterns = {"/oauth/callback"})
public class SSORedirectFilter extends ClientAwareFilter {

    @Override
    public void init(FilterConfig filterConfig) {
        super.init(filterConfig);
        // Velocity is set up through its static singleton, so these properties must be set before
        // Velocity.init below; templates such as templates/authenticate.vm are then looked up on
        // the classpath.
        Velocity.setProperty( "resource.loader","class");
        Velocity.setProperty( "class.resource.loader.class","org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        Velocity.setProperty("input.encoding", "UTF-8");
        Velocity.init();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Also tears down RestClient through its static destroy, beyond the references cleared by
        // the base class.
        RestClient.destroy();
    }

    private void initClient() {
        this.client = new DefaultOAuth2SsoClient();
        OAuth2SsoProperties properties = new OAuth2SsoProperties();
        properties.setClientId("test");
        properties.setClientSecret("<client-secret>");
        properties.setLocalUrl("http://localhost:8099/test");
        properties.setServerUrl("http://localhost:8000");
        properties.setUserInfoUri("/api/login/users/credentials");
        client.setProperties(properties);
        client.init();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;
        // Set before render calls getWriter, so the page is written as UTF-8.
        resp.setCharacterEncoding("UTF-8");

        OAuthRequestParser parsed = OAuthRequestParser.parse(req);
        String code = parsed.getStringParam("code");
        if (StringUtils.isNotBlank(code)) {
            String state = parsed.getStringParam("state");
            if (StringUtils.isNotBlank(state)) {
                // The legacy redirect parameter is used twice: to resolve the redirect from state,
                // and as the redirect argument of the token exchange.
                String legacyRedirect = parsed.getStringParam("redirect");
                // 构造 or 取得 本次请求重定向的url地址
                String redirect = OAuthStateUtils.resolveRedirect(state, legacyRedirect);
                // 将重定向地址 持久化，后面的处理中该地址会被作为重定向的默认值条件使用。
                OAuthStateUtils.attachRedirect(req, redirect);
                // 使用授权码获取访问令牌
                OAuthSSOToken tokenInfo = authenticationEntryPoint.getAccessToken(code, "authorization_code", legacyRedirect);
                if (null == tokenInfo) {
                    // A null token means the exchange itself failed; the reply is a bare 500 with
                    // no body.
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                if (StringUtils.isBlank(tokenInfo.getAccessToken())) {
                    // A token object without an access token ends the local login and sends the
                    // browser to the entry point's redirect URL, built from the parsed parameters.
                    authenticationEntryPoint.logout(req);
                    resp.sendRedirect(authenticationEntryPoint.redirectUrl(parsed));
                    return;
                }
                SSOUserInfo userInfo = authenticationEntryPoint.getUserInfo(tokenInfo.getAccessToken());
                // Stored on the request because render reads it back to put the user into the
                // template.
                req.setAttribute("user", userInfo);
                Object user = UserConvertUtils.convert(client.getUserService(), userInfo);
                // Token cookies are only added when the session conversion succeeds; the page then
                // redirects to the target chosen by getRedirect.
                if (client.getSessionConverter().convert(req.getSession(), user)) {
                    for (Cookie cookie : tokenInfo.toCookies()) {
                        resp.addCookie(cookie);
                    }
                    render(req, resp, getRedirect(req, client.getSessionConverter()), null);
                    return;
                }
                // On a failed conversion the page points back to the SSO server URL and shows an
                // error message.
                render(req, resp, client.getProperties().getServerUrl(), "登录认证出现异常，本地登录态转换不成功。请重试。");
            }
        }

        // Reached when code or state is blank; the error-render path above also falls through to
        // this line.
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
    }

    // The converter's expected URI wins; when it is blank, for example "", the redirect stored
    // earlier by attachRedirect is used instead.
    private <T> String getRedirect(HttpServletRequest req, SSOSessionConverter<T> converter) {
        String expectRedirect = converter.expectRedirectUri(req);
        return StringUtils.isNotBlank(expectRedirect) ? expectRedirect : OAuthStateUtils.getRedirect(req);
    }

    private void render(HttpServletRequest request, HttpServletResponse response, String redirect, String error)
            throws IOException {
        SSOUserInfo userInfo = (SSOUserInfo) request.getAttribute("user");
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        VelocityContext context = new VelocityContext();
        context.put("user", userInfo);
        context.put("redirect", redirect);
        context.put("error", error);
        // The session token is put into the context only when non-blank, so otherwise the template
        // sees no token entry.
        String userToken = (String) request.getSession().getAttribute("token");
        if (StringUtils.isNotBlank(userToken)) {
            context.put("token", userToken);
        }
        try {
            // velocity 的模板
            Template template = Velocity.getTemplate("templates/authenticate.vm");
            template.setEncoding("UTF-8");
            template.merge(context, writer);
        } catch (Exception e) {
            e.printStackTrace();
            writer.write("ERROR");
        }
    }
}
