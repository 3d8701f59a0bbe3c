/*
 * Carries one auditing result (IP, message, success flag, access token) as a Domain. The Lombok
 * builder and all-args constructor set only these four fields, not inherited ones.
 */
package com.miretec.oauth.domain.auditing;

import com.miretec.oauth.domain.raw.Domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AuditingRecord extends Domain {

    /**
     * 鉴权的IP地址
     */
    private String ip;

    /**
     * 鉴权的信息
     */
    private String message;

    /**
     * 鉴权是否成功
     */
    private Boolean success;

    /**
     * 鉴权的Access Token
     */
    private String accessToken;
}
