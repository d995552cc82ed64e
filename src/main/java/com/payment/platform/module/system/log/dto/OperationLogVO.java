/*
 * Carries one operation log record to API clients, with the same request and response fields as
 * OperationLogEntity. Lombok @Data generates the accessors, equals, hashCode and toString, and
 * each @Schema annotation documents its field for the API description.
 */
package com.payment.platform.module.system.log.dto;

import com.fasterxml.jackson.annotation.JsonRawValue;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

import java.time.OffsetDateTime;

/**
 * 系统操作日志VO类
 * 用于展示系统操作日志信息，记录用户操作、系统事件等关键信息
 *
 */
@Data
public class OperationLogVO {
    @Schema(description = "ID")
    private Long id;

    @Schema(description = "日志类型(1登录 2操作)")
    private Integer type;

    @Schema(description = "请求路径")
    private String requestPath;

    @Schema(description = "请求方法")
    private String requestMethod;

    @Schema(description = "请求参数")
    private String requestPayload;

    @Schema(description = "请求IP")
    private String requestIp;

    @Schema(description = "登录位置")
    private String loginLocation;

    @Schema(description = "操作系统")
    private String requestOs;

    @Schema(description = "浏览器")
    private String requestBrowser;

    @Schema(description = "响应状态码")
    private Integer responseCode;

    @JsonRawValue
    @Schema(description = "响应JSON")
    private String responseJson;

    @Schema(description = "处理时间")
    private String processTime;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    @Schema(description = "创建人ID")
    private Long createdId;

    @Schema(description = "更新人ID")
    private Long updatedId;
}
