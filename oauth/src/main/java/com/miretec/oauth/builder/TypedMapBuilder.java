/*
 * Chained puts fill one LinkedHashMap. build returns that same map rather than a copy, so later
 * calls to with still change it.
 */
package com.miretec.oauth.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 类型化的Map构造器，按插入顺序保存键值
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class TypedMapBuilder<K, V> {

    private final Map<K, V> map = new LinkedHashMap<>();

    public static <K, V> TypedMapBuilder<K, V> builder() {
        return new TypedMapBuilder<>();
    }

    public static TypedMapBuilder<String, String> stringMapBuilder() {
        return new TypedMapBuilder<>();
    }

    /**
     * A repeated key replaces the value but keeps the key's first insertion position.
     */
    public TypedMapBuilder<K, V> with(K key, V value) {
        map.put(key, value);
        return this;
    }

    public Map<K, V> build() {
        return map;
    }
}
