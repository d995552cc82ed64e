/*
 * Sends six-digit SMS verification codes and checks them, storing each code in Redis for ten
 * minutes under a key built from the template name and the mobile number. sendCode writes the key
 * before sending and removes it again if sending fails. verifyCode reads the same key and removes
 * it only after a match.
 */
package com.payment.platform.module.system.auth.service;

import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.sms.AliyunSmsSender;

import java.security.SecureRandom;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 短信验证码服务
 */
@Service
public class SmsCodeService {

    private static final Logger log = LoggerFactory.getLogger(SmsCodeService.class);

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final RedisTemplate<String, Object> redisTemplate;
    private final AliyunSmsSender smsSender;

    private static final String SMS_CODE_PREFIX = "sms_code";
    private static final int SMS_CODE_EXPIRE_SECONDS = 600; // 10 分钟有效期
    private static final String VERIFY_TEMPLATE_CODE = "SMS_333796424";

    public SmsCodeService(RedisTemplate<String, Object> redisTemplate, AliyunSmsSender smsSender) {
        this.redisTemplate = redisTemplate;
        this.smsSender = smsSender;
    }

    /**
     * 发送验证码
     *
     * @param templateName 模板名称
     * @param mobile       手机号
     */
    public void sendCode(String templateName, String mobile) {
        // 生成 6 位数字码
        String code = String.format("%06d", SECURE_RANDOM.nextInt(1_000_000));

        // 存入 Redis
        String redisKey = SMS_CODE_PREFIX + ":" + templateName + ":" + mobile;
        // nextInt(1_000_000) gives 0 to 999999 and %06d zero-pads it, so 4217 becomes "004217"; a
        // repeat send for the same template name and mobile overwrites the earlier code and
        // restarts the ten minutes.
        redisTemplate.opsForValue().set(redisKey, code, Duration.ofSeconds(SMS_CODE_EXPIRE_SECONDS));

        // 发送短信
        String templateParam = String.format("{\"code\":\"%s\"}", code);
        // templateName only separates the Redis keys; every message is sent with
        // VERIFY_TEMPLATE_CODE and carries the code as its JSON parameter.
        boolean sent = smsSender.send(mobile, VERIFY_TEMPLATE_CODE, templateParam);

        if (!sent) {
            // 发送失败，删除 Redis 中的 code（避免残留）
            redisTemplate.delete(redisKey);
            throw new BusinessException("短信验证码发送失败，请稍后重试");
        }

        log.info("[SMS] 验证码已发送: template={}, mobile={}", templateName, mobile);
    }

    /**
     * 校验验证码（成功后立即删除）
     *
     * @param templateName 模板名称
     * @param mobile       手机号
     * @param code         验证码
     * @return true=通过
     */
    public boolean verifyCode(String templateName, String mobile, String code) {
        String redisKey = SMS_CODE_PREFIX + ":" + templateName + ":" + mobile;
        Object stored = redisTemplate.opsForValue().get(redisKey);
        if (stored == null) {
            return false;
        }
        // This is an exact, case-sensitive match, and a null code never matches; a mismatch leaves
        // the entry in place until it expires.
        if (!stored.toString().equals(code)) {
            return false;
        }
        // 校验成功后立即删除
        redisTemplate.delete(redisKey);
        return true;
    }
}
