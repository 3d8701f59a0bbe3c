package com.miretec.oauth.extend.service;

import com.miretec.oauth.extend.bean.HikvisionTokenRequest;
import com.miretec.oauth.extend.bean.HikvisionTokenResult;
import com.miretec.oauth.extend.config.HikvisionProperties;
import com.miretec.oauth.extend.support.HikvisionClient;
import lombok.AllArgsConstructor;

@AllArgsConstructor
public class HikvisionTokenService {

    private final HikvisionClient client;

    public String getTokenByUsername(String userCode) {
        // The portal URL sent as service here matches the one in getLoginUrl, tying ticket and
        // login to one service.
        HikvisionTokenResult result = this.client.get(
                "/api/cas/v1/tgt/login",
                HikvisionTokenRequest.of(
                        this.client.getProperties().getServiceUrl(),
                        userCode
                ),
                HikvisionTokenResult.class
        );
        return result.getToken();
    }

    public String getLoginUrl(String token) {
        HikvisionProperties properties = this.client.getProperties();
        // String.format inserts token and service URL exactly as given, so any encoding must
        // already be present.
        return String.format(
                "%s/bic/ssoService/v1/tokenLogin?token=%s&service=%s",
                properties.getServerUrl(),
                token,
                properties.getServiceUrl()
        );
    }
}
