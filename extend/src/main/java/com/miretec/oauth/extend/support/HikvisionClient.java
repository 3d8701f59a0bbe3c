/*
 * Calls the Hikvision Artemis gateway and unwraps its JSON envelope. The constructor copies host,
 * key and secret into ArtemisConfig. The get and post methods build a protocol-keyed path map,
 * send the request through ArtemisHttpUtil and pass the raw string to parseResponse. That method
 * reads a HikvisionResult and returns its data, throwing HikvisionException when the envelope
 * reports failure or cannot be parsed.
 */
package com.miretec.oauth.extend.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miretec.oauth.extend.bean.HikvisionResult;
import com.miretec.oauth.extend.config.HikvisionProperties;
import com.miretec.oauth.extend.exception.HikvisionException;
import com.miretec.oauth.extend.utils.DataUtils;
import com.miretec.oauth.utils.CastUtils;
import com.hikvision.artemis.sdk.ArtemisHttpUtil;
import com.hikvision.artemis.sdk.config.ArtemisConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 海康客户端
 *
 */
public class HikvisionClient {

    private final HikvisionProperties properties;
    private final ObjectMapper objectMapper;

    public HikvisionClient(HikvisionProperties properties) {
        this.properties = properties;
        this.objectMapper = new ObjectMapper();
        // These fields are static, so every client in the process shares them and the last one
        // constructed sets their values.
        ArtemisConfig.host = properties.getPlatformUrl();
        ArtemisConfig.appKey = properties.getAppKey();
        ArtemisConfig.appSecret = properties.getAppSecret();
    }

    public HikvisionProperties getProperties() {
        return properties;
    }

    public <T> T get(String path, Object query) {
        String result = ArtemisHttpUtil.doGetArtemis(buildPath(path),
                DataUtils.bean2Map(query),
                null,
                properties.getContentType());
        // Goes down the TypeReference branch of parseResponse.
        return parseResponse(result, new TypeReference<HikvisionResult<T>>() {
        });
    }

    public <T> T get(String path, Object query, Class<T> returnClass) {
        String result = ArtemisHttpUtil.doGetArtemis(buildPath(path),
                DataUtils.bean2Map(query),
                null,
                properties.getContentType());
        // Makes returnClass the type argument, so Jackson reads HikvisionResult<returnClass>; for
        // the token call that is HikvisionResult<HikvisionTokenResult>, and getData returns the
        // token result.
        JavaType javaType = objectMapper.constructType(returnClass);
        return parseResponse(result,
                objectMapper.getTypeFactory().constructSimpleType(HikvisionResult.class, new JavaType[]{javaType}));
    }

    /**
     * type is a TypeReference or a JavaType; R is the envelope's data type as the caller expects
     * it.
     */
    private <R, T> R parseResponse(String result, T type) {
        try {
            HikvisionResult<R> hikvisionResult;
            if (type instanceof TypeReference) {
                TypeReference<HikvisionResult<R>> typeReference = CastUtils.cast(type);
                hikvisionResult = objectMapper.readValue(result, typeReference);
            } else if (type instanceof JavaType) {
                hikvisionResult = objectMapper.readValue(result, (JavaType) type);
            } else {
                // Any other type argument gives an empty envelope and result is never read.
                hikvisionResult = new HikvisionResult<>();
            }

            // A failed envelope passes its msg on as the exception message.
            if (!hikvisionResult.isSuccess()) {
                throw new HikvisionException(hikvisionResult.getMsg());
            }

            return hikvisionResult.getData();
        } catch (IOException e) {
            // Parse errors are printed, then rethrown unchecked with the Jackson message appended.
            e.printStackTrace();
            throw new HikvisionException("转换返回值内容出现异常：" + e.getMessage());
        }
    }

    private String write(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new HikvisionException("转换请求体出现异常：" + e.getMessage());
        }
    }

    /**
     * Serialises content to a JSON string body and posts it with the configured content type.
     */
    public <T> T post(String path, Object content) {
        String result = ArtemisHttpUtil.doPostStringArtemis(buildPath(path),
                write(content),
                null,
                null,
                properties.getContentType(),
                null);
        return parseResponse(result, new TypeReference<HikvisionResult<T>>() {
        });
    }

    private Map<String, String> buildPath(String path) {
        Map<String, String> newPath = new HashMap<>();
        // With protocol https and the token path, this maps https to
        // /artemis/api/cas/v1/tgt/login.
        newPath.put(properties.getProtocol(), HikvisionProperties.ARTEMIS_PATH + path);
        return newPath;
    }
}
