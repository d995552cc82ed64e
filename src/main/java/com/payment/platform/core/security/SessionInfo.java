/*
 * Holds one login session's details and converts them to and from JSON through a private
 * snake_case ObjectMapper, so the names toJson writes are exactly the names fromJson expects.
 */
package com.payment.platform.core.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录会话信息，作为 JWT 的 sub 以 snake_case JSON 保存
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionInfo {

    /**
     * Camel-case fields are written in snake_case: userName becomes user_name, loginTime becomes
     * login_time, and ipaddr stays ipaddr. The static field itself is never serialized.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);

    private String sessionId;

    private Long userId;

    private String name;

    private String userName;

    private String ipaddr;

    private String loginLocation;

    private String os;

    private String browser;

    private String loginTime;

    private String loginType;

    private Long tenantId;

    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Serialization failures become IllegalStateException. The parse failures below become
            // IllegalArgumentException, which GlobalExceptionHandler turns into a 400 Result when
            // thrown during a request.
            throw new IllegalStateException("会话信息序列化失败", e);
        }
    }

    public static SessionInfo fromJson(String json) {
        try {
            return MAPPER.readValue(json, SessionInfo.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("会话信息解析失败", e);
        }
    }
}
