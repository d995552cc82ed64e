/*
 * Request body for editing a service provider, where each field carries an OpenAPI description for
 * the generated schema.
 */
package com.payment.platform.module.payment.serviceprovider.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 服务商修改 DTO（仅名称与业务范围可改，为空的字段不修改）
 */
@Data
public class ServiceProviderUpdateDTO {

    @Schema(description = "服务商名称")
    private String name;

    @Schema(description = "业务范围标签")
    private String scopeLabel;
}
