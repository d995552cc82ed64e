package com.payment.platform.module.payment.apikey.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.TenantBaseEntity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户 API Key，对应表 {@code pay_tenant_api_key}。status 为 "0" 表示启用。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_tenant_api_key")
public class TenantApiKeyEntity extends TenantBaseEntity {

    /** API Key */
    private String apiKey;

    /** 签名密钥 */
    private String apiSecret;

    /** 转账结果回调地址 */
    private String returnUrl;

    /** 过期时间 */
    private OffsetDateTime expiredAt;

    /** 最近使用时间 */
    private OffsetDateTime lastUsedAt;
}
