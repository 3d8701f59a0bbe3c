/*
 * Callback type that takes one value of type T and returns nothing.
 */
package com.miretec.oauth.common;

public interface Consumer<T> {
    void accept(T t);
}
