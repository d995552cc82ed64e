/*
 * Holds optional filter values for querying transfers; Lombok @Data supplies the accessors, and no
 * constraints are declared, so any field may be null.
 */
package com.payment.platform.module.payment.account.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
public class TransferQueryDTO {
    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "外部业务号")
    private String outBizNo;

    @Schema(description = "转账状态")
    private String status;

    @Schema(description = "收款方类型")
    private String payeeType;
}
