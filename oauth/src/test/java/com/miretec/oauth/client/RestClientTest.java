/*
 * Sends a check_token request through RestClient to the stub and reads the JSON body.
 */
package com.miretec.oauth.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.miretec.oauth.TestClient;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

/**
 * RestClient against the SSO stand-in's check_token endpoint.
 */
class RestClientTest {

    @Test
    void getParametersAreEncodedAndTheDefaultEntityStaysReadable() throws Exception {
        String checkTokenUri = TestClient.init().getProperties().getCheckAccessTokenUri();

        // The token a b&c holds a space and an ampersand, which break a raw query unless encoded;
        // the stub answers it with active false.
        HttpEntity entity = RestClient.create().url(checkTokenUri).addParam("token", "a b&c").build().execute();

        assertThat(EntityUtils.toString(entity)).contains("\"active\":false");
    }
}
