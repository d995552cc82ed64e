/*
 * Holds Redis key names, each with a Chinese remark. getKey returns only the bare name, such as
 * "captcha_codes", with no prefix or separator, so callers must build full keys themselves.
 */
package com.payment.platform.common.enums;

/**
 * Redis Key 常量枚举
 *
 * 集中管理 Redis key，避免魔法字符串散落在代码各处。
 */
public enum RedisInitKeyConfig {

    ACCESS_TOKEN("access_token", "登录令牌信息"),
    REFRESH_TOKEN("refresh_token", "刷新令牌信息"),
    CAPTCHA_CODES("captcha_codes", "图片验证码"),
    SYSTEM_CONFIG("system_config", "系统配置"),
    SYSTEM_DICT("system_dict", "数据字典"),
    /**
     * Constant name and key differ: APSCHEDULER_LOCK_KEY stores scheduler_job_lock.
     */
    APSCHEDULER_LOCK_KEY("scheduler_job_lock", "定时任务初始化锁");

    private final String key;
    private final String remark;

    RedisInitKeyConfig(String key, String remark) {
        this.key = key;
        this.remark = remark;
    }

    public String getKey() {
        return key;
    }

    public String getRemark() {
        return remark;
    }
}
