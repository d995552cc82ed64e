/*
 * Optional filters for listing API keys. The schema marks apiKey as a fuzzy match.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * API Key 查询 DTO（字段均可选）
 */
@Data
public class ApiKeyQueryDTO {

    @Schema(description = "API Key（模糊）")
    private String apiKey;

    @Schema(description = "状态")
    private String status;
}
