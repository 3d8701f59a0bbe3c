/*
 * Generic wrapper for platform replies. Unknown JSON fields are ignored.
 */
package com.miretec.oauth.extend.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * 海康平台接口的返回结果，code 为 "0" 表示成功
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HikvisionResult<T> {

    private String code;

    private String msg;

    private T data;

    /**
     * Only the exact string "0" counts as success; a null code counts as failure.
     */
    public boolean isSuccess() {
        return "0".equals(code);
    }
}
