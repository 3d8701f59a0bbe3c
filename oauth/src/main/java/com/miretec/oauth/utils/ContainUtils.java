/*
 * Maps each list item through the function into a new list in the same order, keeping duplicates
 * and null results.
 */
package com.miretec.oauth.utils;

import com.miretec.oauth.common.Function;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainUtils {

    public static <T, K> List<K> getIdentifiers(List<T> list, Function<T, K> function) {
        List<K> identifiers = new ArrayList<>();
        for (T item : list) {
            identifiers.add(function.apply(item));
        }
        return identifiers;
    }
}
