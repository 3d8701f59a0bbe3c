/*
 * Outcomes of an authentication attempt; only SUCCESS reports isSuccess() as true.
 */
package com.miretec.oauth.common.auth;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum  AuthStatus {
    SUCCESS(true),FAIL(false),REDIRECT(false),SKIP(false),;

    private boolean success;
}
