/*
 * Unchecked exception the client throws when a call fails or its response cannot be read.
 */
package com.miretec.oauth.extend.exception;

/**
 * 海康对接异常
 */
public class HikvisionException extends RuntimeException {

    public HikvisionException(String msg) {
        super(msg);
    }
}
