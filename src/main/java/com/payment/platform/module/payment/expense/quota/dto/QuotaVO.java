/*
 * Holds one quota's state (its owners, total and available amounts, validity window and target) as
 * a Lombok @Data bean whose fields are described for OpenAPI through @Schema.
 */
package com.payment.platform.module.payment.expense.quota.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

@Data
public class QuotaVO {

    @Schema(description = "主键ID")
    private Long id;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "员工ID")
    private String employeeId;

    @Schema(description = "机构ID")
    private String institutionId;

    /**
     * outBizNo and quotaId are separate identifiers; the schema marks quotaId as the one Alipay
     * returns.
     */
    @Schema(description = "外部业务号")
    private String outBizNo;

    @Schema(description = "额度ID(支付宝返回)")
    private String quotaId;

    /**
     * Nothing here keeps availableAmount within totalAmount or either amount non-negative; the
     * setters accept any value, null included.
     */
    @Schema(description = "总额度")
    private BigDecimal totalAmount;

    @Schema(description = "可用额度")
    private BigDecimal availableAmount;

    /**
     * No check orders validFrom before validTo, and OffsetDateTime equality compares offsets too,
     * so one instant in two zones is unequal.
     */
    @Schema(description = "有效期开始")
    private OffsetDateTime validFrom;

    @Schema(description = "有效期结束")
    private OffsetDateTime validTo;

    @Schema(description = "额度类型")
    private String quotaType;

    @Schema(description = "目标类型")
    private String targetType;

    @Schema(description = "目标ID")
    private String targetId;

}
