/*
 * Maps one enterprise row of table pay_enterprise for MyBatis-Plus, with Lombok generating
 * accessors, equality and toString; three columns hold JSON text that Jackson writes into
 * responses as embedded JSON rather than quoted strings.
 */
package com.payment.platform.module.payment.enterprise.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.OffsetDateTime;

/**
 * 企业实体，对应表 {@code pay_enterprise}。
 *
 * <p>注意：baseInfo / profiles / businessContracts 以 JSON 字符串存储，
 * 序列化输出时按原始 JSON 写出。</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_enterprise")
public class EnterpriseEntity extends PaymentTenantBaseEntity {

    /** 业务主键 */
    private String enterpriseId;

    /** 外部订单号 */
    private String outBizNo;

    /** 资金账户 ID */
    private String accountId;

    private String name;

    private String shortName;

    private String signUrl;

    private String pcInviteUrl;

    /**
     * OffsetDateTime keeps the zone offset along with the instant, for both invite and expiry
     * times.
     */
    private OffsetDateTime inviteTime;

    private OffsetDateTime expireTime;

    private String identityType;

    private String identity;

    private String identityOpenId;

    private String registerMode;

    private String signFundWay;

    /** 基础信息（JSON 字符串） */
    private String baseInfo;

    /** 经营画像（JSON 字符串） */
    private String profiles;

    private String remark;

    /** 服务商 ID */
    private Long serviceProviderId;

    /** 经营范围标签 */
    private String scopeLabel;

    /** 营业执照标识或文件引用 */
    private String businessLicense;

    /** 经营场景分类标签 */
    private String businessScenario;

    /** 经营链路关键合同集合（JSON 数组字符串） */
    private String businessContracts;

    /** 法人身份证人像面照片引用或文件标识 */
    private String legalRepIdPhoto;

    /** 以原始 JSON 输出，而非转义后的字符串 */
    @JsonRawValue
    public String getBaseInfo() {
        // Lombok's @Data does not generate a getter that is already declared; @JsonRawValue makes
        // Jackson copy the stored text verbatim, so the column must already hold valid JSON.
        return baseInfo;
    }

    @JsonRawValue
    public String getProfiles() {
        return profiles;
    }

    /**
     * Holding a JSON array string, this yields a real array in output, e.g. ["a"] instead of
     * "[\"a\"]".
     */
    @JsonRawValue
    public String getBusinessContracts() {
        return businessContracts;
    }

}
