/*
 * Holds one face-to-face payment order record for API responses: tracking status, merchant contact
 * details, app authorization tokens and the schedule for repeated status queries. Lombok @Data
 * generates the accessors, equals, hashCode and toString, and each @Schema description feeds the
 * generated API documentation.
 */
package com.payment.platform.module.payment.facetoface.dto;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.time.OffsetDateTime;

/**
 * 支付宝当面付订单 VO 视图对象
 */
@Data
public class F2fOrderVO {

    @Schema(description = "主键ID")
    private Long id;

    /**
     * Separate from orderStatus below; nothing in this class links the two values.
     */
    @Schema(description = "状态")
    private String status;

    @Schema(description = "描述")
    private String description;

    /**
     * OffsetDateTime keeps the zone offset along with the instant.
     */
    @Schema(description = "创建时间")
    private OffsetDateTime createdTime;

    @Schema(description = "更新时间")
    private OffsetDateTime updatedTime;

    @Schema(description = "租户ID")
    private Long tenantId;

    @Schema(description = "企业ID")
    private String enterpriseId;

    @Schema(description = "批次号")
    private String batchNo;

    @Schema(description = "支付宝订单号")
    private String orderNo;

    @Schema(description = "订单状态")
    private String orderStatus;

    @Schema(description = "支付宝账户")
    private String account;

    @Schema(description = "联系人姓名")
    private String contactName;

    @Schema(description = "联系人手机号")
    private String contactMobile;

    @Schema(description = "联系人邮箱")
    private String contactEmail;

    @Schema(description = "工单编号")
    private String orderTicket;

    @Schema(description = "费率")
    private String rate;

    /**
     * Boxed Boolean, so null (unknown) stays distinct from false.
     */
    @Schema(description = "是否签约并授权")
    private Boolean signAndAuth;

    @Schema(description = "商户PID")
    private String merchantPid;

    @Schema(description = "商户确认URL")
    private String confirmUrl;

    @Schema(description = "应用授权令牌")
    private String appAuthToken;

    @Schema(description = "应用刷新令牌")
    private String appRefreshToken;

    @Schema(description = "授权应用ID")
    private String authAppId;

    @Schema(description = "支付宝用户ID")
    private String userId;

    @Schema(description = "支付宝openId")
    private String openId;

    /**
     * Kept as text, not a number or a time; no unit is fixed here.
     */
    @Schema(description = "令牌有效期")
    private String expiresIn;

    @Schema(description = "刷新令牌有效期")
    private String reExpiresIn;

    @Schema(description = "拒绝原因")
    private String rejectReason;

    @Schema(description = "备注")
    private String remark;

    @Schema(description = "最后查询时间")
    private OffsetDateTime lastQueryTime;

    /**
     * Together with lastQueryTime and queryCount, this records the query schedule; any of the
     * three may be null.
     */
    @Schema(description = "下次查询时间")
    private OffsetDateTime nextQueryTime;

    @Schema(description = "查询次数")
    private Integer queryCount;
}
