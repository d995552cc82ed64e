/*
 * Holds the list endpoint's filters, copied from optional request parameters, so each field is
 * null when its parameter is omitted.
 */
package com.payment.platform.module.payment.facetoface.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 当面付入驻订单查询 DTO。
 *
 * <p>用于分页列表的查询条件。支持按企业ID、订单状态、联系人姓名进行筛选。
 */
@Data
public class F2fOrderQueryDTO {

    @Schema(description = "企业ID(精确)")
    private String enterpriseId;

    @Schema(description = "订单状态(精确)")
    private String orderStatus;

    @Schema(description = "联系人姓名(模糊)")
    private String contactName;
}
