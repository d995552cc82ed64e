/*
 * Carries the editable fields of an expense institution as a mutable bean, with Swagger schema
 * annotations documenting each field for the API.
 */
package com.payment.platform.module.payment.expense.institution.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, so adding a
 * field also changes equality.
 */
@Data
public class InstitutionUpdateDTO {

    /**
     * Two identifiers coexist: this local key and the external institutionId below, and they are
     * not interchangeable.
     */
    @Schema(description = "记录ID (DB主键)")
    private Long id;

    @Schema(description = "制度ID (支付宝返回)")
    private String institutionId;

    @Schema(description = "制度名称")
    private String institutionName;

    @Schema(description = "制度描述")
    private String institutionDesc;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "场景类型")
    private String sceneType;

    @Schema(description = "费用类型")
    private String expenseType;

    @Schema(description = "费用子类型")
    private String expenseSubType;

    /**
     * A string flag rather than a boolean, so callers compare against "1" and "0" as text.
     */
    @Schema(description = "是否生效 (1生效 0不生效)")
    private String effective;

    @Schema(description = "生效开始日期")
    private OffsetDateTime effectiveStartDate;

    @Schema(description = "生效结束日期")
    private OffsetDateTime effectiveEndDate;

    @Schema(description = "咨询模式")
    private String consultMode;

    @Schema(description = "多人分摊模式")
    private String multiEmployeeShareMode;

    @Schema(description = "发放模式 (period=固定周期发放, manual=手动发放)")
    private String grantMode;

    @Schema(description = "周期类型 (daily/weekly/monthly/quarterly/yearly)")
    private String periodType;

    @Schema(description = "定额金额")
    private BigDecimal amount;

    @Schema(description = "单笔限额")
    private BigDecimal singleLimit;

    @Schema(description = "生效时间类型")
    private String effectiveTimeType;

    @Schema(description = "适用范围 (employee/department/all/none)")
    private String applicableScope;

    /**
     * The default appears only in the schema; the field has no initializer, so it stays null
     * unless set.
     */
    @Schema(description = "币种", defaultValue = "CNY")
    private String currency;

}
