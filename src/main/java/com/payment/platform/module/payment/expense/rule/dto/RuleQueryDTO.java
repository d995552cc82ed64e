/*
 * Holds optional rule list filters: institution, enterprise and a name fragment; no field has a
 * constraint.
 */
package com.payment.platform.module.payment.expense.rule.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 规则查询条件（字段均可选）
 */
@Data
public class RuleQueryDTO {

    @Schema(description = "关联制度ID")
    private String institutionId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "规则名称（模糊）")
    private String name;
}
