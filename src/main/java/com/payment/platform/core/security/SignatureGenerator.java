/*
 * Computes and checks HMAC-SHA256 signatures over a canonical string built from a request map.
 * generateSignature builds the string with buildSignContent, which uses valueText for each value,
 * then hex-encodes the MAC. verifySignature recomputes the signature and compares the two in
 * constant time. The class holds no mutable state.
 */
package com.payment.platform.core.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 开放接口请求签名工具
 *
 * <p>签名串：请求数据按键名升序，跳过值为 null 的键，拼成 {@code k1=v1&k2=v2}；
 * 对象/数组类型的值取其紧凑 JSON 文本，其余取字符串形式。
 * 签名 = HMAC-SHA256(apiSecret, 签名串)，小写十六进制。</p>
 */
public final class SignatureGenerator {

    private static final ObjectMapper JSON = new ObjectMapper();

    private SignatureGenerator() {
    }

    /**
     * 生成签名
     *
     * @param apiSecret 签名密钥
     * @param data      请求数据
     * @return 小写十六进制签名
     */
    public static String generateSignature(String apiSecret, Map<String, Object> data) {
        try {
            // A new Mac per call, because a Mac instance carries state between init and doFinal,
            // and sharing one across threads would mix inputs.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(buildSignContent(data).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            // Any failure, including a null secret or a null map key, surfaces as
            // IllegalStateException.
            throw new IllegalStateException("签名计算失败: " + e.getMessage(), e);
        }
    }

    /**
     * 校验签名（常量时间比较）
     *
     * @param apiSecret 签名密钥
     * @param data      请求数据
     * @param signature 请求方给出的签名
     * @return 签名一致返回 true
     */
    public static boolean verifySignature(String apiSecret, Map<String, Object> data, String signature) {
        // A null or empty secret, or a null signature, fails early. SecretKeySpec rejects an empty
        // key, so this check keeps that exception out of verification.
        if (apiSecret == null || apiSecret.isEmpty() || signature == null) {
            return false;
        }
        String expected = generateSignature(apiSecret, data);
        // The byte comparison is exact, so uppercase hex fails. isEqual's running time does not
        // depend on where equal-length inputs first differ.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                signature.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 拼接待签名串：键名升序，跳过 null 值
     */
    static String buildSignContent(Map<String, Object> data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        // The TreeMap copy sorts keys by String natural order, so "B" precedes "a". {b=2, a=x,
        // c=null, d=[1,2]} yields a=x&b=2&d=[1,2].
        for (Map.Entry<String, Object> entry : new TreeMap<>(data).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(valueText(entry.getValue()));
        }
        return sb.toString();
    }

    private static String valueText(Object value) {
        // Only top-level keys are sorted; a nested map is written in its own iteration order. If
        // Jackson cannot write the value, String.valueOf is used instead.
        if (value instanceof Map<?, ?> || value instanceof Collection<?>) {
            try {
                return JSON.writeValueAsString(value);
            } catch (Exception e) {
                return String.valueOf(value);
            }
        }
        return String.valueOf(value);
    }
}
