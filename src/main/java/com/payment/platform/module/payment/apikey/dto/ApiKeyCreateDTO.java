/*
 * Request body for creating an API key. No field is required.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;

import lombok.Data;

/**
 * API Key 创建 DTO
 */
@Data
public class ApiKeyCreateDTO {

    @Schema(description = "转账结果回调地址")
    private String returnUrl;

    @Schema(description = "描述")
    private String description;

    @Min(value = 1, message = "有效天数必须大于0")
    @Schema(description = "有效天数", defaultValue = "365")
    private Integer expiredDays;
}
