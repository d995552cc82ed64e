/*
 * Carries a tenant's Alipay app settings for create or save. Only the app ID and the two keys are
 * required.
 */
package com.payment.platform.module.payment.openapi.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 开放配置创建/保存 DTO
 */
@Data
public class OpenConfCreateDTO {

    @NotBlank(message = "应用ID不能为空")
    @Schema(description = "支付宝应用ID")
    private String appId;

    @NotBlank(message = "应用私钥不能为空")
    @Schema(description = "应用私钥")
    private String privateKey;

    @NotBlank(message = "支付宝公钥不能为空")
    @Schema(description = "支付宝公钥")
    private String publicKey;

    /**
     * Optional and unchecked here, so any string, including an empty one, passes.
     */
    @Schema(description = "网关地址（为空用平台配置）")
    private String gatewayUrl;

    /**
     * format, charset and signType carry no default or constraint in this type, so omitted values
     * stay null.
     */
    @Schema(description = "数据格式")
    private String format;

    @Schema(description = "字符集")
    private String charset;

    @Schema(description = "签名类型")
    private String signType;

    /**
     * Not checked as a URL here.
     */
    @Schema(description = "转账结果回调地址")
    private String returnUrl;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;
}
