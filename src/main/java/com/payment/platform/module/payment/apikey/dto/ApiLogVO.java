/*
 * Response shape for one row of the open-API call log. It includes the raw request data, the
 * response code and the timing.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * API 调用日志视图对象
 */
@Data
public class ApiLogVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "租户ID")
    private Long tenantId;
    @Schema(description = "API Key 主键")
    private Long apiKeyId;
    @Schema(description = "请求路径")
    private String endpoint;
    @Schema(description = "请求方法")
    private String method;
    @Schema(description = "客户端IP")
    private String requestIp;
    /**
     * Request data is returned as stored, with no masking in this class.
     */
    @Schema(description = "请求数据")
    private String requestData;
    @Schema(description = "响应码")
    private Integer responseCode;
    /**
     * The duration is a Float in milliseconds, so fractional values are kept.
     */
    @Schema(description = "响应耗时（毫秒）")
    private Float responseTime;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
}
