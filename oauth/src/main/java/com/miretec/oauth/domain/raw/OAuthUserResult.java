/*
 * Carries a success flag, a message and a user list. ok gives success with the list and no
 * message, and error gives failure with only the message.
 */
package com.miretec.oauth.domain.raw;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class OAuthUserResult {

    private boolean success;

    private String message;

    private List<LocalUser> data;

    public static OAuthUserResult ok(List<LocalUser> users) {
        return new OAuthUserResult(true, null, users);
    }

    public static OAuthUserResult error(String message) {
        return new OAuthUserResult(false, message, null);
    }
}
