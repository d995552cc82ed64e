package com.payment.platform.common.utils;

import com.payment.platform.core.security.SessionInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JWT 工具类，使用 HMAC 签名。
 *
 * <p>配置项（application.yaml）：
 * <pre>
 * jwt:
 *   secret: your-256-bit-secret
 *   access-token-expire: &lt;seconds&gt;
 *   refresh-token-expire: &lt;seconds&gt;
 * </pre>
 */
@Component
public class JwtUtils {

    private static final Logger log = LoggerFactory.getLogger(JwtUtils.class);

    private final SecretKey secretKey;

    @Value("${jwt.access-token-expire}")
    private long accessTokenExpire;

    @Value("${jwt.refresh-token-expire}")
    private long refreshTokenExpire;

    public JwtUtils(@Value("${jwt.secret}") String secret) {
        // The key is the raw UTF-8 bytes of the secret; Keys.hmacShaKeyFor rejects anything under
        // 32 bytes, so a short secret fails at startup.
        this.secretKey = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    // ─────────────────────── 生成 ───────────────────────

    /**
     * 生成 access_token（sub = sessionInfo JSON）
     *
     * @param sessionInfoJson {"user_id":xxx,"user_name":"xxx",...}
     * @param isRefresh       写入 is_refresh 声明的值
     */
    public String createAccessToken(String sessionInfoJson, boolean isRefresh) {
        return createTokenInternal(sessionInfoJson, isRefresh, accessTokenExpire, null);
    }

    /**
     * 生成 refresh_token（sub = sessionInfo JSON）
     */
    public String createRefreshToken(String sessionInfoJson, boolean isRefresh) {
        return createTokenInternal(sessionInfoJson, isRefresh, refreshTokenExpire, null);
    }

    /** 兼容已有调用（userId / username 重载） */
    @Deprecated
    public String createAccessToken(Long userId, String username, Map<String, Object> claims) {
        // The extra claims map is written into the token beside the standard claims, and a null
        // userId prints as "null" in the JSON.
        String sessionInfoJson = String.format("{\"user_id\":%d,\"user_name\":\"%s\"}", userId, username == null ? "" : escapeJson(username));
        return createTokenInternal(sessionInfoJson, false, accessTokenExpire, claims);
    }

    @Deprecated
    public String createRefreshToken(Long userId, String username, Map<String, Object> claims) {
        String sessionInfoJson = String.format("{\"user_id\":%d,\"user_name\":\"%s\"}", userId, username == null ? "" : escapeJson(username));
        // The refresh variant always marks is_refresh true, unlike the access overload, which
        // passes false.
        return createTokenInternal(sessionInfoJson, true, refreshTokenExpire, claims);
    }

    /** 转义 JSON 字符串中的反斜杠和双引号 */
    private static String escapeJson(String value) {
        // Backslashes are escaped first so that the backslashes added for quotes are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The expiry is in seconds and multiplied into milliseconds as a long, so 7200 gives 7,200,000
     * ms, two hours after issue.
     */
    private String createTokenInternal(String sub, boolean isRefresh, long expireSeconds, Map<String, Object> claims) {
        return Jwts.builder()
                .claims(claims == null ? Map.of() : claims) // 附加声明在前，下列标准声明不被覆盖
                .subject(sub)
                .issuer("payment-platform")
                .issuedAt(new Date())
                .expiration(new Date(System.currentTimeMillis() + expireSeconds * 1000L))
                .claim("is_refresh", isRefresh)
                .signWith(secretKey)
                .compact();
    }

    // ─────────────────────── 解析 ───────────────────────

    public Claims parseToken(String token) {
        return Jwts.parser()
                .verifyWith(secretKey)
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }

    /**
     * Expired, tampered, malformed or empty tokens all return false instead of throwing; the other
     * readers below throw on the same input.
     */
    public boolean validateToken(String token) {
        try {
            parseToken(token);
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            log.debug("JWT验证失败: {}", e.getMessage());
            return false;
        }
    }

    public String getSub(String token) {
        return parseToken(token).getSubject();
    }

    public boolean isRefreshToken(String token) {
        // A token without is_refresh counts as an access token.
        Boolean isRefresh = parseToken(token).get("is_refresh", Boolean.class);
        return isRefresh != null && isRefresh;
    }

    /** 兼容已有调用 */
    @Deprecated
    public Long getUserId(String token) {
        // The subject is session JSON from createTokenInternal; the id is its user_id.
        return SessionInfo.fromJson(parseToken(token).getSubject()).getUserId();
    }

    @Deprecated
    public String getUsername(String token) {
        // No method here writes a "username" claim; the name is user_name in the subject JSON.
        return SessionInfo.fromJson(parseToken(token).getSubject()).getUserName();
    }

    public long getAccessTokenExpireSeconds() { return accessTokenExpire; }
    public long getRefreshTokenExpireSeconds() { return refreshTokenExpire; }
}
