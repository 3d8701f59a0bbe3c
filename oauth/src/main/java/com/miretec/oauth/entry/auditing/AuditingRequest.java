/*
 * Captures what an audit needs from one servlet request/response pair, or marks the pair as not
 * auditable. accept reads the shared strategy list from AuditingContext and requires a non-blank
 * access token. It takes the first strategy whose URI and method match case-insensitively and
 * whose required parameters pass containsParameters, then copies the status, body, client address
 * and token into the instance. containsParameters first checks that each required parameter is
 * present, then checks values for NUMBER and ENUM types.
 */
package com.miretec.oauth.entry.auditing;

import com.miretec.oauth.common.AuditingContext;
import com.miretec.oauth.domain.auditing.AuditingStrategy;
import com.miretec.oauth.utils.OAuthRequestParser;
import com.miretec.oauth.wrapper.AuditingResponseWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 审计请求封装类
 */
@Getter
@Setter
public class AuditingRequest {

    /**
     * 用户登录凭证
     */
    private String accessToken;

    /**
     * 响应内容报文
     */
    private byte[] content;

    /**
     * 请求是否成功
     */
    private boolean success;

    /**
     * 请求IP地址
     */
    private String address;

    /**
     * 审计策略
     */
    private AuditingStrategy strategy;

    /**
     * 是否可审计
     */
    private Boolean available;

    /**
     * 接受封装审计请求
     *
     * @param request 客户端Http请求
     * @param response 服务器响应
     * @return 审计请求
     */
    public static AuditingRequest accept(HttpServletRequest request,
                                         AuditingResponseWrapper response) throws IOException {
        // available starts false and becomes true only on a match; an unmatched instance keeps
        // null strategy, content, address and token.
        AuditingRequest instance = new AuditingRequest();
        instance.setAvailable(false);
        // 可审计的请求策略
        List<AuditingStrategy> strategies = AuditingContext.sharedContext().get();
        // 从请求数据中获取accessToken
        String accessToken = OAuthRequestParser.parse(request).getAccessToken();
        if (StringUtils.isNotBlank(accessToken)) {
            // Strategy order matters: the break below stops at the first match, so later
            // strategies for the same URI and method are ignored.
            for (AuditingStrategy strategy : strategies) {
                // 请求路径、方法、参数是否匹配
                if (  request.getRequestURI().equalsIgnoreCase(strategy.getUri()) &&
                        request.getMethod().equalsIgnoreCase(strategy.getMethod()) &&
                        containsParameters(strategy, request) ) {
                    instance.setAvailable(true);
                    instance.setStrategy(strategy);
                    // http 状态码 [200,400)
                    instance.setSuccess(response.getStatus() >= HttpServletResponse.SC_OK
                            && response.getStatus() < HttpServletResponse.SC_BAD_REQUEST);
                    instance.setContent(response.getContent());
                    // 请求IP地址
                    instance.setAddress(request.getRemoteAddr());
                    instance.setAccessToken(accessToken);
                    break;
                }
            }
        }
        return instance;
    }

    /**
     * 是否符合审计策略
     *
     * @param strategy 审计策略
     * @param request 客户端请求
     * @return Boolean
     */
    @SuppressWarnings("unchecked")
    private static boolean containsParameters(AuditingStrategy strategy, HttpServletRequest request) {
        // A null or empty parameter list means every request on this URI and method matches.
        if (CollectionUtils.isEmpty(strategy.getParameters())) return true;
        Map<String, AuditingStrategy.InterfaceParameter> parameterMap = new HashMap<>();
        Map<String, String[]> requestParamMap = request.getParameterMap();

        // 策略参数中标记为必须的参数提取到容器中
        for (AuditingStrategy.InterfaceParameter parameter : strategy.getParameters()) {
            // A null required flag counts as not required, because BooleanUtils.isTrue returns
            // false for null.
            if (BooleanUtils.isTrue(parameter.getRequired()))
                parameterMap.put(parameter.getName(), parameter);
        }

        // 若没有必须参数列表，则表示此策略的所有请求都需要审计
        if (MapUtils.isEmpty(parameterMap)) return true;
        // 策略参数列表中的参数都在请求参数列表中
        if (!CollectionUtils.containsAll(requestParamMap.keySet(), parameterMap.keySet()))
            return false;

        for (Map.Entry<String, AuditingStrategy.InterfaceParameter> entry : parameterMap.entrySet()) {
            String key = entry.getKey();
            AuditingStrategy.InterfaceParameter parameter = entry.getValue();
            String[] values = requestParamMap.get(key);
            switch (parameter.getType()) {
                case NUMBER:
                    // isDigits accepts only non-empty strings of plain digits, so "-5", "1.5" and
                    // "" fail; every value of a multi-valued parameter must pass.
                    for (String value : values)
                        if (!NumberUtils.isDigits(value))
                            return false;
                    break;
                case ENUM:
                    // The description holds the allowed values separated by commas, with empty
                    // tokens kept and no trimming. For example, "A,B,,C" allows "A", "B", "" and
                    // "C", while "A, B" allows " B" but not "B".
                    String[] collections = StringUtils
                            .splitPreserveAllTokens(parameter.getDescription(), ",");
                    List<String> enums = Arrays.asList(collections);

                    for (String value : values)
                        if (!enums.contains(value))
                            return false;
                    break;
                // Other parameter types only need to be present.
                default:
                    break;
            }
        }
        return true;
    }
}
