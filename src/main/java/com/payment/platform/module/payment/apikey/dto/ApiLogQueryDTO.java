/*
 * Optional filters for the API call log: the key's id, a path substring and the HTTP method.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * API 调用日志查询 DTO（字段均可选）
 */
@Data
public class ApiLogQueryDTO {

    /**
     * This is the key's primary key, not the key string itself.
     */
    @Schema(description = "API Key 主键")
    private Long apiKeyId;

    @Schema(description = "请求路径（模糊）")
    private String endpoint;

    @Schema(description = "请求方法")
    private String method;
}
