/*
 * Carries the fields for creating an expense policy as a mutable bean, with Swagger schema
 * descriptions for the API docs; of all fields, only enterpriseId has a validation constraint.
 */
package com.payment.platform.module.payment.expense.institution.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, so every field here is read
 * and written through generated accessors.
 */
@Data
public class InstitutionCreateDTO {

    @Schema(description = "制度名称")
    private String institutionName;

    @Schema(description = "制度描述")
    private String institutionDesc;

    /**
     * The constraint rejects null, empty and whitespace-only values when bean validation is
     * applied.
     */
    @NotBlank(message = "企业ID不能为空")
    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "场景类型")
    private String sceneType;

    @Schema(description = "费用类型")
    private String expenseType;

    @Schema(description = "费用子类型")
    private String expenseSubType;

    /**
     * Kept as a string, so "1" and "0" are compared as text rather than as booleans.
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
     * The schema default only documents "CNY"; the field has no initializer and stays null unless
     * the client sends it.
     */
    @Schema(description = "币种", defaultValue = "CNY")
    private String currency;

    /**
     * How these IDs are read depends on applicableScope, as the description states.
     */
    @Schema(description = "适用范围员工/部门ID列表 (employee模式下传员工ID, department模式下传部门ID)")
    private List<String> scopeOwnerIdList;

    @Schema(description = "适用范围所有者类型 (EMPLOYEE / DEPARTMENT)")
    private String scopeOwnerType;

    /**
     * Untyped maps, so the keys and value types of each rule are not checked here.
     */
    @Schema(description = "使用规则列表 (standard_condition_info_list) ")
    private List<Map<String, Object>> standardInfoList;
}
