/*
 * Issues arithmetic image captchas and checks answers against the copy kept in Redis under a
 * random 16-character key for a configurable number of seconds. getCaptcha gives the client the
 * key and the image, and verify later looks up that key, consumes it and compares the typed
 * answer, so each key can be checked only once.
 */
package com.payment.platform.module.system.auth.service;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.payment.platform.common.enums.RedisInitKeyConfig;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.utils.CaptchaUtil;

import java.time.Duration;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 验证码服务
 * 使用 Redis 存储验证码
 */
@Service
public class CaptchaService {

    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * Defaults to true; when false, getCaptcha refuses to issue a captcha.
     */
    @Value("${captcha.enable:true}")
    private boolean captchaEnable;

    /**
     * Lifetime of the Redis entry; once it lapses, verify reports the key as expired.
     */
    @Value("${captcha.expire-seconds:60}")
    private int expireSeconds;

    private static final String REDIS_PREFIX = RedisInitKeyConfig.CAPTCHA_CODES.getKey() + ":";

    public CaptchaService(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 生成算术验证码
     */
    public Map<String, Object> getCaptcha() {
        if (!captchaEnable) {
            throw new BusinessException(400, "未开启验证码服务");
        }

        String[] result = CaptchaUtil.captchaArithmetic("medium");
        String imgBase64 = result[0];
        String answer = result[1];

        // Only this key goes to the client, and the answer stays server-side in Redis.
        String captchaKey = RandomUtil.randomString(16);
        String redisKey = REDIS_PREFIX + captchaKey;

        try {
            redisTemplate.opsForValue().set(redisKey, answer, Duration.ofSeconds(expireSeconds));
        } catch (Exception e) {
            // A Redis write failure is reported as captcha disabled, with an empty key and image,
            // rather than as an error.
            return Map.of("enable", false, "key", "", "img_base", "");
        }

        return Map.of(
                "enable", true,
                "key", captchaKey,
                "img_base", "data:image/png;base64," + imgBase64
        );
    }

    /**
     * 校验验证码
     */
    public String verify(String captchaKey, String captchaCode) {
        // Returns null on success and a message otherwise; a blank code is checked before a blank
        // key.
        if (StrUtil.isBlank(captchaCode)) {
            return "验证码不能为空";
        }
        if (StrUtil.isBlank(captchaKey)) {
            return "验证码已过期";
        }

        String redisKey = REDIS_PREFIX + captchaKey;
        try {
            // The entry is removed before the comparison below, so a wrong answer also uses up the
            // key and the client must fetch a new captcha.
            Object stored = redisTemplate.opsForValue().get(redisKey);
            if (stored == null) {
                return "验证码已过期";
            }
            // 取出后立即删除（一次性使用）
            redisTemplate.delete(redisKey);

            // The comparison ignores case and trims surrounding whitespace from the input.
            if (!stored.toString().equalsIgnoreCase(captchaCode.trim())) {
                return "验证码错误";
            }
        } catch (Exception e) {
            return "验证码校验异常";
        }

        return null; // 校验通过
    }

    public boolean isEnabled() {
        return captchaEnable;
    }
}
