/*
 * Holds optional filters for listing open configurations by app ID fragment and status.
 */
package com.payment.platform.module.payment.openapi.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 开放配置查询 DTO（字段均可选）
 */
@Data
public class OpenConfQueryDTO {

    @Schema(description = "支付宝应用ID（模糊）")
    private String appId;

    @Schema(description = "状态")
    private String status;
}
