package com.payment.platform.module.payment.apikey.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.TenantBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 开放接口调用日志，对应表 {@code pay_tenant_api_log}。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_tenant_api_log")
public class TenantApiLogEntity extends TenantBaseEntity {

    /** API Key 主键（认证失败时为空） */
    private Long apiKeyId;

    /** 请求路径 */
    private String endpoint;

    /** 请求方法 */
    private String method;

    /** 客户端 IP */
    private String requestIp;

    /** 请求数据 */
    private String requestData;

    /** 响应码 */
    private Integer responseCode;

    /** 响应耗时（毫秒） */
    private Float responseTime;
}
