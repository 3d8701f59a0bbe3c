/*
 * Gets a platform token for a username through the client, and turns a token into the platform's
 * token login URL.
 */
package com.miretec.oauth.extend.service;

import com.miretec.oauth.extend.bean.HikvisionTokenRequest;
import com.miretec.oauth.extend.bean.HikvisionTokenResult;
import com.miretec.oauth.extend.config.HikvisionProperties;
import com.miretec.oauth.extend.support.HikvisionClient;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class HikvisionTokenService {
    private final HikvisionClient client;

    public String getTokenByUsername(String username) {
        HikvisionTokenRequest tokenRequest = HikvisionTokenRequest.of(client.getProperties().getServiceUrl(), username);
        // The response is parsed as HikvisionTokenResult; a failed or unreadable response throws
        // HikvisionException before getToken is reached.
        HikvisionTokenResult tokenResult = client.get(HikvisionServices.TOKEN_LOGIN, tokenRequest, HikvisionTokenResult.class);
        return tokenResult.getToken();
    }

    public String getLoginUrl(String token) {
        HikvisionProperties hikvisionProperties = client.getProperties();
        // The service parameter carries the same service URL that was sent when requesting the
        // token.
        return String.format("%s/bic/ssoService/v1/tokenLogin?token=%s&service=%s",
                hikvisionProperties.getServerUrl(),
                token,
                hikvisionProperties.getServiceUrl());
    }

}
