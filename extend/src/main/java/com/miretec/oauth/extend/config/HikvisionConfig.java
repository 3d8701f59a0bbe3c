/*
 * Wires the Hikvision integration as Spring beans: properties bound from the hikvision prefix feed
 * the client, the client feeds the token service, and the token service backs a session converter.
 * At login the converter asks the platform for a token for the user's name, builds the platform
 * login URL from it and stores that URL in the session. The redirect URI is later read back from
 * the session.
 */
package com.miretec.oauth.extend.config;

import com.miretec.oauth.configuration.SSOSessionConverter;
import com.miretec.oauth.domain.raw.LocalUser;
import com.miretec.oauth.extend.service.HikvisionTokenService;
import com.miretec.oauth.extend.support.HikvisionClient;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HikvisionConfig {

    @Bean
    @ConfigurationProperties(prefix = "hikvision")
    public HikvisionProperties hikvisionProperties() {
        return new HikvisionProperties();
    }

    @Bean
    public HikvisionClient hikvisionClient(HikvisionProperties hikvisionProperties) {
        return new HikvisionClient(hikvisionProperties);
    }

    @Bean
    public HikvisionTokenService tokenService(HikvisionClient hikvisionClient) {
        return new HikvisionTokenService(hikvisionClient);
    }

    /**
     * 自定义Session处理器
     *
     * @param tokenService TokenService
     * @return SSOSessionConverter
     */
    @Bean
    public SSOSessionConverter<LocalUser> ssoSessionConverter(HikvisionTokenService tokenService) {
        return new SSOSessionConverter<LocalUser>() {
            @Override
            public boolean convert(HttpSession session, LocalUser userInfo) {
                // A null user yields false and leaves the session untouched.
                if (null == userInfo) {
                    return false;
                }

                String token = tokenService.getTokenByUsername(userInfo.getUsername());
                String url = tokenService.getLoginUrl(token);
                // Stored under "redirect" so expectRedirectUri can read it back; until convert has
                // stored it, the attribute is absent and that method returns null.
                session.setAttribute("redirect", url);

                return true;
            }

            // Always reports the session as unfinished.
            public boolean isComplete(HttpSession session) {
                return false;
            }

            public String expectRedirectUri(HttpServletRequest request) {
                return (String) request.getSession().getAttribute("redirect");
            }
        };
    }
}
