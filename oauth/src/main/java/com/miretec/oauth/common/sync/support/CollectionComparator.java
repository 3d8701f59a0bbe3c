/*
 * Splits incoming items against stored ones by the key that keyFunction computes, all inside the
 * constructor. An incoming item whose key is stored goes under that key into two maps, one holding
 * the stored version and one the incoming version. Every other incoming item goes into added.
 * Stored items whose key does not appear in incoming are not reported at all. Null lists count as
 * empty, and the accessors return the internal collections.
 */
package com.miretec.oauth.common.sync.support;

import com.miretec.oauth.common.Function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 按标识比较已存储的与传入的数据
 *
 * @param <K> 标识类型
 * @param <T> 数据类型
 */
public class CollectionComparator<K, T> {

    private final List<T> added = new ArrayList<>();
    private final Map<K, T> changedOriginMap = new LinkedHashMap<>();
    private final Map<K, T> changedNewMap = new LinkedHashMap<>();

    private CollectionComparator(List<T> stored, List<T> incoming, Function<T, K> keyFunction) {
        Map<K, T> storedMap = new LinkedHashMap<>();
        for (T item : CollectionUtils.emptyIfNull(stored)) {
            // If stored holds the same key twice, the later item wins.
            storedMap.put(keyFunction.apply(item), item);
        }
        for (T item : CollectionUtils.emptyIfNull(incoming)) {
            K key = keyFunction.apply(item);
            if (storedMap.containsKey(key)) {
                // If incoming repeats a stored key, the later item overwrites both map entries. A
                // repeated new key is added twice: stored [a1] with incoming [a2, b, b] gives
                // changed a (a1 to a2) and added [b, b].
                changedOriginMap.put(key, storedMap.get(key));
                changedNewMap.put(key, item);
            } else {
                added.add(item);
            }
        }
    }

    public static <K, T> CollectionComparator<K, T> newInstance(List<T> stored, List<T> incoming,
                                                                Function<T, K> keyFunction) {
        return new CollectionComparator<>(stored, incoming, keyFunction);
    }

    /**
     * 传入数据中标识未存储的
     */
    public List<T> added() {
        return added;
    }

    /**
     * 两边都有的标识
     */
    public List<K> changedKeys() {
        // Returns a copy of the keys, in the order incoming first listed them.
        return new ArrayList<>(changedOriginMap.keySet());
    }

    public Map<K, T> changedOriginMap() {
        return changedOriginMap;
    }

    public Map<K, T> changedNewMap() {
        return changedNewMap;
    }
}
