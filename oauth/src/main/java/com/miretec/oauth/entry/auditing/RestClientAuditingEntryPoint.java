/*
 * Implements AuditingEntryPoint over HTTP with RestClient, taking endpoints and the client id from
 * OAuth2SsoProperties. getStrategies fetches the auditing strategies configured for this client,
 * and apply posts one record per call.
 */
package com.miretec.oauth.entry.auditing;

import com.fasterxml.jackson.core.type.TypeReference;
import com.miretec.oauth.client.RestClient;
import com.miretec.oauth.configuration.OAuth2SsoProperties;
import com.miretec.oauth.domain.auditing.AuditingRecord;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.entry.AuditingEntryPoint;

import java.io.IOException;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 审计端点（使用RestClient）
 * 获取审计策略
 * 发送审计信息
 */
@Getter
@AllArgsConstructor
public class RestClientAuditingEntryPoint implements AuditingEntryPoint {

    private final OAuth2SsoProperties properties;

    @Override
    public List<AuditingStrategy> getStrategies() {
        // Sends the client id as the "client" parameter and reads the JSON reply into a list of
        // strategies.
        return RestClient.create().get().url(properties.getAuditingFetchUri())
                .addParam("client", properties.getClientId())
                .withCredentials()
                .build()
                .execute(new TypeReference<List<AuditingStrategy>>() {});
    }

    @Override
    public void apply(AuditingRecord record) throws IOException {
        // Authorization uses the access token captured from the audited request rather than a
        // client credential, and the Type header marks the record as an operation.
        RestClient.create().post().url(properties.getAuditingUri())
                .addHeader("Authorization", "Bearer " + record.getAccessToken())
                .addHeader("Type", "OPERATION")
                .body(record)
                .build()
                .execute();
    }

}
