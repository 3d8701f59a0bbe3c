/*
 * Plain user record with Lombok accessors, equals, a builder and both constructors; outerId
 * identifies the user locally.
 */
package com.miretec.oauth.domain.raw;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户端本地系统中的用户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalUser {

    /**
     * 本地系统的用户标识
     */
    private String outerId;

    private String username;

    private String name;

    private String phone;
}
