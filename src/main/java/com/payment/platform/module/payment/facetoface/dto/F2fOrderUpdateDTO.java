/*
 * Carries the fields of an update request for a face-to-face order record: its id, status, query
 * schedule, authorization tokens, contact details and rate. Only id is constrained. When the
 * object is validated, the @NotNull check rejects a missing id, while every other field may be
 * null. The Swagger @Schema descriptions document each field in the API definition.
 */
package com.payment.platform.module.payment.facetoface.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.time.OffsetDateTime;

@Data
@EqualsAndHashCode
@ToString
public class F2fOrderUpdateDTO {
    /**
     * 主键ID
     */
    @NotNull(message = "ID不能为空")
    @Schema(description = "主键ID")
    private Long id;

    /**
     * 订单状态
     */
    @Schema(description = "订单状态")
    private String orderStatus;

    /**
     * 支付宝订单号
     */
    @Schema(description = "支付宝订单号")
    private String orderNo;

    /**
     * 批次号
     */
    @Schema(description = "批次号")
    private String batchNo;

    /**
     * 商户确认URL
     */
    @Schema(description = "商户确认URL")
    private String confirmUrl;

    /**
     * 商户PID
     */
    @Schema(description = "商户PID")
    private String merchantPid;

    /**
     * 拒绝原因
     */
    @Schema(description = "拒绝原因")
    private String rejectReason;

    /**
     * 最后查询时间
     */
    @Schema(description = "最后查询时间")
    private OffsetDateTime lastQueryTime;

    /**
     * 下次查询时间
     */
    @Schema(description = "下次查询时间")
    private OffsetDateTime nextQueryTime;

    /**
     * 查询次数
     */
    @Schema(description = "查询次数")
    private Integer queryCount;

    /**
     * 应用授权令牌
     */
    @Schema(description = "应用授权令牌")
    private String appAuthToken;

    /**
     * 应用刷新令牌
     */
    @Schema(description = "应用刷新令牌")
    private String appRefreshToken;

    /**
     * 授权应用ID
     */
    @Schema(description = "授权应用ID")
    private String authAppId;

    /**
     * 支付宝用户ID
     */
    @Schema(description = "支付宝用户ID")
    private String userId;

    /**
     * 支付宝openId
     */
    @Schema(description = "支付宝openId")
    private String openId;

    /**
     * 令牌有效期
     */
    @Schema(description = "令牌有效期")
    private String expiresIn;

    /**
     * 刷新令牌有效期
     */
    @Schema(description = "刷新令牌有效期")
    private String reExpiresIn;

    /**
     * 联系人姓名
     */
    @Schema(description = "联系人姓名")
    private String contactName;

    /**
     * 联系人手机号
     */
    @Schema(description = "联系人手机号")
    private String contactMobile;

    /**
     * 联系人邮箱
     */
    @Schema(description = "联系人邮箱")
    private String contactEmail;

    /**
     * 支付宝账户
     */
    @Schema(description = "支付宝账户")
    private String account;

    /**
     * 备注
     */
    @Schema(description = "备注")
    private String remark;

    /**
     * 工单编号
     */
    @Schema(description = "工单编号")
    private String orderTicket;

    /**
     * 是否签约并授权
     */
    @Schema(description = "是否签约并授权")
    private Boolean signAndAuth;

    /**
     * 费率
     */
    @Schema(description = "费率")
    private String rate;

    /**
     * 状态
     */
    @Schema(description = "状态")
    private String status;

    /**
     * 描述
     */
    @Schema(description = "描述")
    private String description;
}
