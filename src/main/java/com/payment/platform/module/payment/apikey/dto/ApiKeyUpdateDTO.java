/*
 * Partial update body for an API key. Per the class note, null fields are meant to stay unchanged.
 */
package com.payment.platform.module.payment.apikey.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * API Key 更新 DTO（为空的字段不修改，apiKey / apiSecret 不可修改）
 */
@Data
public class ApiKeyUpdateDTO {

    /**
     * The id is hidden only in the generated docs. A JSON body can still carry it, because Jackson
     * binds the field as usual.
     */
    @Schema(description = "ID", hidden = true)
    private Long id;

    @Schema(description = "转账结果回调地址")
    private String returnUrl;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "状态: 0 启用, 1 停用")
    private String status;
}
