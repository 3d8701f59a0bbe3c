/*
 * Pair of two values of the same type with getters only, created through of or through parse.
 */
package com.miretec.oauth.domain.data;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 二元组<br>
 * 用于数据映射
 */
@SuppressWarnings("all")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public class Tuple<T> {

    private T first;
    private T second;

    /**
     * 适用于分割map格式
     *
     * @param args 分割为first和second的字符串数组
     */
    private Tuple(T[] args) {

        this.first = args[0];
        this.second = args[1];
    }

    /**
     * 字符串分割成为Tuple<String>对象
     *
     * @param pattern 匹配格式，从左到右分别是first和second
     */
    private Tuple(String pattern) {

        // Splits on the exact text " -> ", so "a -> b" gives first "a" and second "b". Parts after
        // the second are ignored, and a string without the separator fails on args[1].
        this((T[]) (Object[]) pattern.split(" -> "));
    }

    public static <T> Tuple<T> of(T first, T second) {

        return new Tuple<>(first, second);
    }

    public static Tuple<String> parse(String pattern) {

        return new Tuple<>(pattern);
    }
}
