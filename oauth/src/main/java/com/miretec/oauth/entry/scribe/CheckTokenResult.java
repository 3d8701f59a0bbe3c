/*
 * Jackson-bound holder for a token check reply, with accessors from Lombok; the JSON key user_name
 * fills userName.
 */
package com.miretec.oauth.entry.scribe;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * check_token 端点的结果
 */
@Getter
@Setter
public class CheckTokenResult {

    private boolean active;

    @JsonProperty("user_name")
    private String userName;

    /**
     * Gives an inactive result with a null user name, because a fresh instance keeps the field
     * defaults false and null.
     */
    public static CheckTokenResult empty() {
        return new CheckTokenResult();
    }
}
