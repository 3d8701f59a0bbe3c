/*
 * Serves /oauth/users: a caller sends an encrypted client id in the Authorization header and, on a
 * match, receives the user list from a SyncUserProvider as JSON. The provider comes from the
 * static bind or from a provider class named in the client properties. setClient calls
 * SyncSender.sendAll at once when a provider is available; otherwise it queues the call in LOADERS
 * for bind to run later. LOADERS and userProvider are static, so every instance of this filter
 * shares them.
 */
package com.miretec.oauth.filter;

import com.miretec.oauth.client.OAuth2SsoClient;
import com.miretec.oauth.common.sync.SyncSender;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.configuration.sync.SyncUserProvider;
import com.miretec.oauth.domain.raw.OAuthUserResult;
import com.miretec.oauth.utils.CastUtils;
import com.miretec.oauth.utils.JacksonUtil;
import com.miretec.oauth.utils.SecurityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@WebFilter(filterName = "sync-user-filter", urlPatterns = {"/oauth/users"})
public class SyncUserFilter extends ClientAwareFilter {

    // Deferred sends queued by setClient; bind runs each one but does not clear the list, so a
    // second bind runs them again.
    private static final List<Runnable> LOADERS = new ArrayList<>();
    private static SyncUserProvider<?> userProvider;

    // The provider is stored before the queued tasks run, so each task can already obtain it.
    public static void bind(SyncUserProvider<?> provider) {
        userProvider = provider;
        if (CollectionUtils.isNotEmpty(LOADERS)) {
            for (Runnable loader : LOADERS) {
                loader.run();
            }
        }
    }

    // Unchecked cast through CastUtils to whatever provider type the caller asks for.
    public static <T> SyncUserProvider<T> sharedProvider() {
        return CastUtils.cast(userProvider);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        super.init(filterConfig);
    }

    @Override
    public void setClient(OAuth2SsoClient client) {
        super.setClient(client);
        // Without a bound provider or a configured provider class, the send waits for bind().
        SyncUserProvider<?> provider = null != userProvider || null != client.getProperties().getUserProviderClass()
                ? provider() : null;
        if (null != provider) {
            SyncSender.sendAll();
        } else {
            LOADERS.add(new Runnable() {
                @Override
                public void run() {
                    SyncSender.sendAll();
                }
            });
        }
    }

    // A bound instance wins over the configured class; the class is instantiated anew on every
    // call through its public no-arg constructor and is not cached.
    private synchronized SyncUserProvider<?> provider() {
        if (null != userProvider) {
            return userProvider;
        }
        if (null != client.getProperties().getUserProviderClass()) {
            try {
                return CastUtils.cast(client.getProperties().getUserProviderClass().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("【OAC用户同步】未正确实现用户提供者，需要提供公共默认无参构造器！");
            }
        }
        throw new IllegalArgumentException("【OAC用户同步】未实例化SyncUserProvider 或 未配置SyncUserProvider的实现类！");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {

        if (request instanceof HttpServletRequest) {
            HttpServletRequest servletRequest = (HttpServletRequest) request;
            OAuth2SsoProperties properties = client.getProperties();
            // token
            String token = servletRequest.getHeader("Authorization");
            if (StringUtils.isBlank(token)) {
                // A missing or blank header gets 401 with a JSON error body.
                writeError((HttpServletResponse) response, HttpServletResponse.SC_UNAUTHORIZED, "未携带请求token，访问被拒绝！");
                return;
            }
            try {
                // A header that decrypts to something other than the client id gets 403 carrying
                // the check's message.
                checkPassport(token, properties);
            }  catch (IllegalArgumentException e) {
                writeError((HttpServletResponse) response, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                return;
            }
            // For a non-HTTP request or response nothing is written at all.
            if (response instanceof HttpServletResponse) {
                try {
                    writeResponse((HttpServletResponse) response, OAuthUserResult.ok(provider().provide()));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures from provider() or provide() become an error result in the body,
                    // with the status left unchanged.
                    writeResponse((HttpServletResponse) response, OAuthUserResult.error(e.getMessage()));
                }

            }
        }
    }

    private void writeResponse(HttpServletResponse response, OAuthUserResult data) {
        response.setCharacterEncoding("UTF-8");
        // 输出流由 try-with-resources 关闭
        response.setContentType("application/json; charset=utf-8");
        try (PrintWriter out = response.getWriter()) {
            out.print(JacksonUtil.toJson(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // The status must be set before writeResponse, because closing the writer there commits the
    // response.
    private void writeError(HttpServletResponse response, int status, String message) {
        response.setStatus(status);
        writeResponse(response, OAuthUserResult.error(message));
    }

    // Decrypts with the client properties and requires an exact match; with clientId "crm", a
    // token decrypting to "crm" passes and one decrypting to "erp" throws.
    private void checkPassport(String encrypted, OAuth2SsoProperties properties) throws IllegalArgumentException {
        String decrypted = SecurityUtils.decrypt(encrypted, properties);
        if (!properties.getClientId().equals(decrypted)) {
            throw new IllegalArgumentException("验签失败！不是本系统的请求！");
        }
    }
}
