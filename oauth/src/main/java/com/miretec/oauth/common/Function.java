/*
 * Single-method callback that maps one input value to a result.
 */
package com.miretec.oauth.common;

public interface Function<T, R> {
    R apply(T data);
}
