/*
 * Carries a transfer request's fields with Jakarta Bean Validation constraints, so a validator
 * rejects any request lacking an account-book id, a positive two-decimal amount, or a payee map
 * holding identity_type and name keys.
 */
package com.payment.platform.module.payment.account.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

@Data
public class TransferCreateDTO {

    @Schema(description = "企业ID（可选，可从 account_book_id 推断）")
    private String enterpriseId;

    @NotBlank(message = "资金专户号不能为空")
    @Schema(description = "资金专户号")
    private String accountBookId;

    @NotNull(message = "转账金额不能为空")
    @DecimalMin(value = "0.01", message = "转账金额必须大于0")
    @Digits(integer = 10, fraction = 2, message = "金额最多10位整数2位小数")
    @Schema(description = "转账金额")
    private BigDecimal amount;

    @Schema(description = "转账标题")
    private String orderTitle;

    @NotNull(message = "收款方信息不能为空")
    @Schema(description = "收款方信息（identity_type, name, identity, bankcard_ext_info）")
    private Map<String, Object> payeeInfo;

    @Schema(description = "收款方类型")
    private String payeeType;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "员工ID")
    private String employeeId;

    @Schema(description = "优先级: HIGH/NORMAL/LOW")
    private String priority;

    @Schema(description = "扩展信息")
    private Map<String, Object> extInfo;

    @Schema(description = "三方订单号（开放接口使用）")
    private String thirdBizNo;

    @Schema(description = "API Key（开放接口使用）")
    private String apiKey;

    @Schema(description = "租户ID（内部使用，由 Controller 从认证上下文注入，对应 Python auth.tenant_id）")
    private Long tenantId;

    @AssertTrue(message = "收款方信息不完整：identity_type 和 name 为必填项")
    public boolean isPayeeInfoValid() {
        if (payeeInfo == null) return false;
        return payeeInfo.containsKey("identity_type") && payeeInfo.containsKey("name");
    }
}
