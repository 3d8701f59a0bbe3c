/*
 * Builds a URL query string from a map of parameters.
 */
package com.miretec.oauth.utils;

import java.util.Map;

public abstract class OAuth2Utils {

    /**
     * 将参数拼接为查询串，如 {a=1, b=2} 得到 ?a=1&amp;b=2；值不做编码，由调用方处理
     */
    public static String mapToQuery(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first entry gets a question mark and later ones an ampersand; entries follow the
            // map's iteration order, and an empty map gives an empty string.
            query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        return query.toString();
    }
}
