/*
 * Registers beans that turn a matched local user into a Spring Security login. The session
 * converter places an authenticated token in the security context for the current request, then,
 * if an OAuthTokenSupport bean is present, issues a token on the response. Its completion check
 * treats the session as logged in when the context holds a non-anonymous authenticated principal
 * or, with token support, when the request carries a token. The user converter is created only
 * when a UserDetailsService bean exists and no other UserConverter is defined.
 */
package com.miretec.oauth.spring.config;

import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.configuration.tools.UserConverter;
import com.miretec.oauth.spring.support.OAuthTokenSupport;
import com.miretec.oauth.spring.utils.RequestContext;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

@Slf4j
public class SecurityOAuthConfiguration {

    @Bean
    public SSOSessionConverter<UserDetails> sessionConverter(
            @Autowired(required = false) OAuthTokenSupport oAuthTokenSupport) {
        return new SSOSessionConverter<UserDetails>() {
            @Override
            public boolean convert(HttpSession session, UserDetails userDetails) {
                // A null user means no local account matched, so an error is sent and false
                // reports that login failed.
                if (null == userDetails) {
                    RequestContext.sendError("【OAuth2.0】未匹配到用户，用户无权登录系统！请联系组织授权管理员！");
                    return false;
                }
                return RequestContext.getRequest().map(request -> {
                    // The token carries no credentials, and this three-argument constructor marks
                    // it as authenticated with the user's authorities.
                    UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    // The details record the request's remote address and session id.
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                    if (null != oAuthTokenSupport) {
                        // If no response is bound to the current context, null is passed on to
                        // applyToken.
                        oAuthTokenSupport.applyToken(RequestContext.getResponse().orElse(null), userDetails);
                    }
                    return true;
                }).orElseGet(() -> {
                    RequestContext.sendError("【OAuth2.0】请求上下文获取失败！请检查系统参数！");
                    return false;
                });
            }

            @Override
            public boolean isComplete(HttpSession session) {
                // Anonymous tokens report themselves as authenticated, so they are excluded
                // explicitly, and a missing authentication counts as false.
                boolean securityAuthenticated = Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication()).map(authentication -> authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken)).orElse(false);
                if (null != oAuthTokenSupport) {
                    return securityAuthenticated || oAuthTokenSupport.isTokenPresent(RequestContext.getRequest().orElse(null));
                }
                return securityAuthenticated;
            }

            @Override
            public String expectRedirectUri(HttpServletRequest request) {
                return null;
            }
        };
    }

    /***
     * 获取用户转换器，此处用户转换器为默认转换实现
     * 此处默认根据认证用户名查询用户信息，请注意修改您的{@link UserDetailsService}实现!!!
     *
     * @param userDetailsService 用户查询Service
     * @return 此处用户转换器为默认转换实现
     * 此处默认根据认证用户名查询用户信息，请注意修改您的{@link UserDetailsService}实现!!!
     */
    @Bean
    @ConditionalOnMissingBean(UserConverter.class)
    @ConditionalOnBean(UserDetailsService.class)
    public UserConverter<UserDetails> userConverter(final UserDetailsService userDetailsService) {
        // The lookup uses only the username, and any exception from loadUserByUsername is not
        // caught here.
        return localUser -> userDetailsService.loadUserByUsername(localUser.getUsername());
    }

}
