package com.payment.platform.module.payment.openapi.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentTenantBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 租户开放配置（独立支付宝应用与回调地址），对应表 {@code open_conf}。
 *
 * <p>网关、格式、字符集、签名类型为空时回退平台配置。</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("open_conf")
public class OpenConfEntity extends PaymentTenantBaseEntity {

    /** 支付宝应用 ID */
    private String appId;

    /** 应用私钥 */
    private String privateKey;

    /** 支付宝公钥 */
    private String publicKey;

    /** 网关地址 */
    private String gatewayUrl;

    /** 数据格式 */
    private String format;

    /** 字符集 */
    private String charset;

    /** 签名类型 */
    private String signType;

    /** 转账结果回调地址 */
    private String returnUrl;
}
