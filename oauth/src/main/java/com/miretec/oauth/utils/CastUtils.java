/*
 * Performs an unchecked generic cast so callers can assign an Object to a typed variable without a
 * warning.
 */
package com.miretec.oauth.utils;

public abstract class CastUtils {

    /**
     * 未检查的类型转换，类型不符时在使用结果处抛出ClassCastException
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}
