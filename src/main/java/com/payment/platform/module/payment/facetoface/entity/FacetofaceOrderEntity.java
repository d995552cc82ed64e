package com.payment.platform.module.payment.facetoface.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.OffsetDateTime;

/**
 * 当面付商户进件实体类.
 */
@Data
@TableName("pay_facetoface_order")
@EqualsAndHashCode(callSuper = true)
public class FacetofaceOrderEntity extends PaymentTenantBaseEntity {
    /**
     * 商户号.
     */
    private String enterpriseId;
    /**
     * 商户批次编号.
     */
    private String batchNo;
    /**
     * 第三方返回的流水订单编号.
     */
    private String orderNo;
    /**
     * 订单状态.
     */
    private String orderStatus;
    /**
     * 商户应用账号.
     */
    private String account;
    /**
     * 企业联系人姓名.
     */
    private String contactName;
    /**
     * 企业联系手机号.
     */
    private String contactMobile;
    /**
     * 企业联系人邮箱.
     */
    private String contactEmail;
    /**
     * 当面付进件订单凭证.
     */
    private String orderTicket;
    /**
     * 默认交易费率.
     */
    private String rate;
    /**
     * 待签约添加确认链接=1，已签约=0.
     */
    private Boolean signAndAuth;
    /**
     * 进件返回的服务商pid.
     */
    private String merchantPid;
    /**
     * 商家签约确认链接.
     */
    private String confirmUrl;
    /**
     * 换取授权令牌.
     */
    private String appAuthToken;
    /**
     * 刷新换取授权令牌.
     */
    private String appRefreshToken;
    /**
     * 授权商户的appId.
     */
    private String authAppId;
    /**
     * 支付宝用户唯一id.
     */
    private String userId;
    /**
     * 用户的open_id.
     */
    private String openId;
    /**
     * 令牌过期时间.
     */
    private String expiresIn;
    /**
     * 刷新令牌过期时间.
     */
    private String reExpiresIn;
    /**
     * 拒绝原因.
     */
    private String rejectReason;
    /**
     * 备注
     */
    private String remark;
    /**
     * 上一次定时任务扫描时间.
     */
    private OffsetDateTime lastQueryTime;
    /**
     * 下一次定时任务扫描时间.
     */
    private OffsetDateTime nextQueryTime;
    /**
     * 定时任务扫描次数.
     */
    private Integer queryCount;
}
