/*
 * Runs the token service against a platform stub on a free port. It gets a token for admin, checks
 * the login URL built from that token, and expects an empty username to fail with the platform's
 * own message.
 */
package com.miretec.oauth.extend.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.miretec.oauth.extend.config.HikvisionProperties;
import com.miretec.oauth.extend.exception.HikvisionException;
import com.miretec.oauth.extend.support.HikvisionClient;
import com.miretec.stubs.HikvisionPlatformStub;

import org.junit.jupiter.api.Test;

/**
 * Token requests against the platform stand-in: a token for a user, the platform's message for a
 * refusal.
 */
class HikvisionTokenServiceTest {

    @Test
    void tokenForAUserAndPlatformRefusal() throws Exception {
        int port = new HikvisionPlatformStub().start(0).getAddress().getPort();
        HikvisionProperties properties = new HikvisionProperties();
        // The protocol is set apart from platformUrl, which has no scheme; together they give the
        // base that the login URL starts with.
        properties.setProtocol("http://");
        properties.setPlatformUrl("localhost:" + port);
        properties.setServerUrl("http://localhost:" + port);
        properties.setAppKey("20000001");
        properties.setAppSecret("local-secret");
        HikvisionTokenService service = new HikvisionTokenService(new HikvisionClient(properties));

        String token = service.getTokenByUsername("admin");
        assertThat(token).isNotBlank();
        // The expected URL is protocol + platformUrl + tokenLogin path + token, with service set
        // to serverUrl + "/portal/".
        assertThat(service.getLoginUrl(token)).isEqualTo("http://localhost:" + port
                + "/bic/ssoService/v1/tokenLogin?token=" + token + "&service=http://localhost:" + port + "/portal/");
        // The stub refuses an empty userCode, and the service raises its message unchanged as a
        // HikvisionException.
        assertThatThrownBy(() -> service.getTokenByUsername("")).isInstanceOf(HikvisionException.class)
                .hasMessage("userCode不能为空");
    }
}
