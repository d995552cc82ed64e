package com.payment.platform.module.payment.serviceprovider.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 服务商实体，对应表 {@code pay_service_provider}（全平台共享，不带租户条件）。
 *
 * <p>保存服务商的支付宝应用配置，由 AlipayClientFactory 据此创建客户端。</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_service_provider")
public class ServiceProviderEntity extends BaseEntity {

    /** 服务商名称 */
    private String name;

    /** 业务范围标签 */
    private String scopeLabel;

    /** 服务商状态：ACTIVE / DISABLED */
    private String providerStatus;

    /** 支付宝应用 ID */
    private String appId;

    /** 应用私钥 */
    private String appPrivateKey;

    /** 支付宝公钥 */
    private String alipayPublicKey;

    /** 网关地址 */
    private String serverUrl;

    /** 数据格式 */
    private String format;

    /** 字符集 */
    private String charset;

    /** 签名类型 */
    private String signType;
}
