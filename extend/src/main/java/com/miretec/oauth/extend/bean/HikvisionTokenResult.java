/*
 * Keeps only the token field of the platform's reply; any other JSON fields are ignored.
 */
package com.miretec.oauth.extend.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 海康平台申请的用户token
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionTokenResult {

    private String token;
}
