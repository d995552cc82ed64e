/*
 * Carries one consumption record for the consume-list page: identifiers, amounts, timestamps and
 * status codes. Lombok's Data generates getters, setters, equals, hashCode and toString over all
 * fields. The Swagger Schema descriptions only document the API and don't affect the data.
 */
package com.payment.platform.module.payment.account.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ConsumeVO {
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "租户ID")
    private Long tenantId;
    @Schema(description = "企业ID")
    private String enterpriseId;
    @Schema(description = "员工ID")
    private String employeeId;
    @Schema(description = "账单号")
    private String payNo;
    @Schema(description = "账户ID")
    private String accountId;
    @Schema(description = "消费类型: CONSUME/REFUND/TRANSFER")
    private String consumeType;
    /**
     * Both amount fields use BigDecimal, so decimal values are exact. The timestamps use
     * OffsetDateTime, so each keeps its UTC offset.
     */
    @Schema(description = "消费金额")
    private BigDecimal consumeAmount;
    @Schema(description = "业务创建时间")
    private OffsetDateTime gmtBizCreate;
    @Schema(description = "收款时间")
    private OffsetDateTime gmtRecievePay;
    @Schema(description = "实际支付金额")
    private BigDecimal peerPayAmount;
    @Schema(description = "状态: NEW/PROCESSED")
    private String status;
    @Schema(description = "消费场景代码")
    private String expenseSceneCode;
    @Schema(description = "消费类型代码")
    private String expenseType;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
}
