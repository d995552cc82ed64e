/*
 * Carries one expense institution record as a plain data object, with Swagger schema descriptions
 * for API documentation and Lombok generating the getters, setters, equals, hashCode and toString.
 * It holds no logic or validation, so any field may be null.
 */
package com.payment.platform.module.payment.expense.institution.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Lombok's equals and hashCode compare every field, so two instances with the same id but any
 * other differing value are unequal.
 */
@Data
public class InstitutionVO {
    @Schema(description = "ID")
    private Long id;

    /**
     * Kept separate from the numeric id above, so callers must not treat the two identifiers as
     * interchangeable.
     */
    @Schema(description = "制度ID(支付宝侧)")
    private String institutionId;

    @Schema(description = "制度名称")
    private String institutionName;

    @Schema(description = "制度描述")
    private String institutionDesc;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "场景类型")
    private String sceneType;

    @Schema(description = "费用类型")
    private String expenseType;

    @Schema(description = "费用子类型")
    private String expenseSubType;

    /**
     * Held as a String rather than a boolean, so the allowed values are not limited here.
     */
    @Schema(description = "是否生效")
    private String effective;

    /**
     * OffsetDateTime keeps the UTC offset with each instant, so start and end dates from different
     * offsets still compare by instant.
     */
    @Schema(description = "生效开始日期")
    private OffsetDateTime effectiveStartDate;

    @Schema(description = "生效结束日期")
    private OffsetDateTime effectiveEndDate;

    @Schema(description = "咨询模式")
    private String consultMode;

    @Schema(description = "多人分摊模式")
    private String multiEmployeeShareMode;

    @Schema(description = "发放模式")
    private String grantMode;

    @Schema(description = "周期类型")
    private String periodType;

    /**
     * BigDecimal avoids floating-point rounding, but no scale or sign is enforced here, and the
     * currency it refers to is the separate String field below.
     */
    @Schema(description = "定额金额")
    private BigDecimal amount;

    @Schema(description = "单笔限额")
    private BigDecimal singleLimit;

    @Schema(description = "生效时间类型")
    private String effectiveTimeType;

    @Schema(description = "适用范围")
    private String applicableScope;

    @Schema(description = "币种")
    private String currency;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
