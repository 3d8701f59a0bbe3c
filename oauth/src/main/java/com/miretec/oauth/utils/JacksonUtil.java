/*
 * Wraps one shared ObjectMapper for reading and writing JSON; toJson turns its checked error into
 * an unchecked one, while every read method passes IOException to the caller.
 */
package com.miretec.oauth.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * JSON工具，忽略未知属性
 */
public abstract class JacksonUtil {

    /**
     * Built and configured once before any use, so all calls share the same settings and instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON序列化失败：" + e.getMessage(), e);
        }
    }

    /**
     * 解析为Map
     */
    public static <T> T fromJson(String json) throws IOException {
        // Reads into a plain Map, so nested objects become Maps and arrays become Lists; the cast
        // to T is unchecked and fails only where the caller uses the result as another type.
        return CastUtils.cast(MAPPER.readValue(json, Map.class));
    }

    public static <T> T fromJson(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /**
     * The TypeReference carries a full generic type, such as a list of a bean class, which a Class
     * argument cannot express.
     */
    public static <T> T fromJson(String json, TypeReference<?> type) throws IOException {
        return CastUtils.cast(MAPPER.readValue(json, type));
    }

    public static Map<String, Object> json2Map(String json) throws IOException {
        return fromJson(json);
    }

    public static <T> List<T> json2List(String json, Class<T> type) throws IOException {
        // Builds a List-of-type collection type, so each element is read as type rather than as a
        // Map.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
    }
}
