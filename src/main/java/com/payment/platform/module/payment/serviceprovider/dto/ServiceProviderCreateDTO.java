/*
 * Carries a new service provider's Alipay app settings. Name, app ID and both keys are required;
 * the other fields are optional.
 */
package com.payment.platform.module.payment.serviceprovider.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 服务商创建 DTO
 */
@Data
public class ServiceProviderCreateDTO {

    @NotBlank(message = "服务商名称不能为空")
    @Schema(description = "服务商名称")
    private String name;

    @Schema(description = "业务范围标签")
    private String scopeLabel;

    @NotBlank(message = "应用ID不能为空")
    @Schema(description = "支付宝应用ID")
    private String appId;

    @NotBlank(message = "应用私钥不能为空")
    @Schema(description = "应用私钥")
    private String appPrivateKey;

    @NotBlank(message = "支付宝公钥不能为空")
    @Schema(description = "支付宝公钥")
    private String alipayPublicKey;

    @Schema(description = "网关地址")
    private String serverUrl;

    /**
     * defaultValue only documents the default in the OpenAPI schema; the field itself stays null
     * when omitted, and the same applies to charset and signType.
     */
    @Schema(description = "数据格式", defaultValue = "JSON")
    private String format;

    @Schema(description = "字符集", defaultValue = "UTF-8")
    private String charset;

    @Schema(description = "签名类型", defaultValue = "RSA2")
    private String signType;

    @Schema(description = "描述")
    private String description;
}
