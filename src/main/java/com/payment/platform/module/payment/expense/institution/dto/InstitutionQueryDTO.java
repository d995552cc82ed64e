/*
 * Optional filters for listing expense institutions.
 */
package com.payment.platform.module.payment.expense.institution.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 费控制度查询 DTO（字段均可选）
 */
@Data
public class InstitutionQueryDTO {

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "制度名称（模糊）")
    private String institutionName;

    /**
     * A second name filter. Per its description it applies only when institutionName is empty, and
     * that choice is made by whoever reads this DTO.
     */
    @Schema(description = "制度名称（模糊，institutionName 为空时使用）")
    private String name;

    @Schema(description = "费用类型")
    private String expenseType;

    @Schema(description = "状态")
    private String status;
}
