/*
 * Describes an enterprise record as the controller returns it, covering signing links, invitation
 * and expiry times, identity details, status and supporting documents. Lombok @Data generates
 * accessors, equals, hashCode and toString, Jackson turns it into JSON, and the Schema annotations
 * feed the OpenAPI documentation.
 */
package com.payment.platform.module.payment.enterprise.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 企业信息视图对象。
 */
@Data
public class EnterpriseVO {
    /**
     * Numeric id, kept apart from the string enterpriseId that the controller's path routes use.
     */
    @Schema(description = "ID")
    private Long id;
    @Schema(description = "企业ID")
    private String enterpriseId;
    @Schema(description = "外部业务号")
    private String outBizNo;
    @Schema(description = "账户ID")
    private String accountId;
    /**
     * JsonProperty renames this field to "name" both when writing and when reading JSON.
     */
    @Schema(description = "企业名称")
    @JsonProperty("name")
    private String enterpriseName;
    @Schema(description = "企业简称")
    private String shortName;
    @Schema(description = "签约URL")
    private String signUrl;
    @Schema(description = "PC邀请URL")
    private String pcInviteUrl;
    /**
     * OffsetDateTime keeps the offset, so these times carry their zone offset when serialized.
     */
    @Schema(description = "邀请时间")
    private OffsetDateTime inviteTime;
    @Schema(description = "过期时间")
    private OffsetDateTime expireTime;
    @Schema(description = "身份类型")
    private String identityType;
    @Schema(description = "身份标识")
    private String identity;
    @Schema(description = "身份OpenID")
    private String identityOpenId;
    @Schema(description = "注册模式")
    private String registerMode;
    @Schema(description = "签约资金方式")
    private String signFundWay;
    @Schema(description = "基础信息")
    private String baseInfo;
    @Schema(description = "配置")
    private String profiles;
    @Schema(description = "备注")
    private String remark;
    @Schema(description = "状态")
    private String status;
    @Schema(description = "服务商ID")
    private Long serviceProviderId;
    @Schema(description = "业务范围")
    private String scopeLabel;
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;
    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;
    @Schema(description = "营业执照")
    private String businessLicense;
    @Schema(description = "业务场景描述")
    private String businessScenario;
    @Schema(description = "业务上下游合同")
    private String businessContracts;
    @Schema(description = "法人手持身份证照片")
    private String legalRepIdPhoto;
}
