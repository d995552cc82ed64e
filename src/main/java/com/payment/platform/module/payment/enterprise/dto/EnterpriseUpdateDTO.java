/*
 * Partial update body for an enterprise. Per the class note, null fields are left unchanged, and
 * unlike the create body no field is validated as required.
 */
package com.payment.platform.module.payment.enterprise.dto;

import com.fasterxml.jackson.annotation.JsonAlias;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 企业修改 DTO（为空的字段不修改）
 */
@Data
public class EnterpriseUpdateDTO {

    @Schema(description = "企业ID（支付宝）")
    private String enterpriseId;

    /**
     * This field is also accepted as name in JSON. It has no blank check, so a blank name can
     * reach the service.
     */
    @Schema(description = "企业名称")
    @JsonAlias("name")
    private String enterpriseName;

    @Schema(description = "身份类型")
    private String identityType;

    @Schema(description = "身份标识")
    private String identity;

    @Schema(description = "身份OpenID")
    private String identityOpenId;

    @Schema(description = "签约资金方式")
    private String signFundWay;

    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    @Schema(description = "营业执照")
    private String businessLicense;

    @Schema(description = "业务场景描述")
    private String businessScenario;

    /**
     * The JSON array is kept as a string and is not parsed here.
     */
    @Schema(description = "业务上下游合同（JSON 数组字符串）")
    private String businessContracts;

    @Schema(description = "法人手持身份证照片")
    private String legalRepIdPhoto;
}
