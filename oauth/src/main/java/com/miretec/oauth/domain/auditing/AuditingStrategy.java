/*
 * Describes an interface auditing strategy: name, method, uri and description, plus lists of
 * parameter and result descriptors built from nested classes. Each descriptor is typed by a nested
 * enum, and all nested types expose Lombok accessors.
 */
package com.miretec.oauth.domain.auditing;

import com.miretec.oauth.domain.raw.Domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * 接口鉴权策略
 */
@Getter
@Setter
public class AuditingStrategy extends Domain {

    /** 名称 */
    private String name;

    /** 方法 */
    private String method;

    /** 路由地址 */
    private String uri;

    /** 请求参数 */
    private List<InterfaceParameter> parameters;

    /** 结果 */
    private List<InterfaceResult> results;

    /** 用途描述 */
    private String description;

    /**
     * Describes one request parameter. required is a Boolean, so it can be null as well as true or
     * false.
     */
    @Getter
    @Setter
    public static class InterfaceParameter {

        /** 参数名称 */
        private String name;

        /** 参数类型 */
        private InterfaceParamType type;

        /** 是否必选 */
        private Boolean required;

        /** 描述 */
        private String description;
    }

    /**
     * Describes one possible result, with an example value and an identifier alongside its type.
     */
    @Getter
    @Setter
    public static class InterfaceResult {

        /** 返回结果的类型 */
        private InterfaceResultType type;

        /** 结果描述 */
        private String description;

        /** 示例 */
        private String example;

        /** ID标识 */
        private String identifier;
    }

    /**
     * The name field of each constant holds a display label, separate from the constant's own
     * name().
     */
    @Getter
    @AllArgsConstructor
    public enum InterfaceResultType {

        JSON("JSON"),
        STRING("字符串"),
        BINARY("二进制");

        private String name;
    }

    @Getter
    @AllArgsConstructor
    public enum InterfaceParamType {

        STRING("字符串"),
        NUMBER("数字"),
        ENUM("枚举");

        private String name;
    }
}
