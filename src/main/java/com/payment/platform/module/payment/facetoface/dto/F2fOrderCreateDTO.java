/*
 * Carries the JSON body of POST /apply. The controller's @Valid triggers Bean Validation, where
 * @NotBlank rejects a null, empty or whitespace-only enterprise ID, contact name, mobile or
 * account before the service runs. Lombok @Data supplies the accessors.
 */
package com.payment.platform.module.payment.facetoface.dto;

import com.payment.platform.common.validator.ConditionalRateRequired;
import com.payment.platform.common.validator.EmailValid;
import com.payment.platform.common.validator.Phone;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 当面付入驻订单 DTO。
 *
 * <p>用于创建入驻订单（申请入驻）的请求参数。
 */
@ConditionalRateRequired
@Data
public class F2fOrderCreateDTO {

    @NotBlank(message = "企业ID不能为空")
    @Schema(description = "企业ID")
    private String enterpriseId;

    @NotBlank(message = "联系人姓名不能为空")
    @Schema(description = "联系人姓名")
    private String contactName;

    @NotBlank(message = "联系人手机号不能为空")
    @Phone
    @Schema(description = "联系人手机号")
    private String contactMobile;

    @EmailValid
    @Schema(description = "联系人邮箱")
    private String contactEmail;

    @NotBlank(message = "支付宝账户不能为空")
    @Schema(description = "支付宝账户")
    private String account;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "工单编号")
    private String orderTicket;

    /**
     * A Boolean wrapper, so an omitted value stays null rather than false.
     */
    @Schema(description = "是否签约并授权")
    private Boolean signAndAuth;

    @Schema(description = "费率")
    private String rate;
}
