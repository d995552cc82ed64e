/*
 * Carries the filters for querying open-API transfer records; Lombok @Data generates getters,
 * setters, equals, hashCode and toString.
 */
package com.payment.platform.module.payment.openapi.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

@Data
public class OpenTransferQueryDTO {
    @Schema(description = "三方订单号")
    private String thirdBizNo;
    @Schema(description = "内部订单号")
    private String outBizNo;
    @Schema(description = "企业ID")
    private String enterpriseId;
}
