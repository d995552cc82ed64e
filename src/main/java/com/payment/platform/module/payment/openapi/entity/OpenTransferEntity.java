/*
 * Maps rows of the MyBatis-Plus table open_transfer, linking third-party and internal order
 * numbers to an API key.
 */
package com.payment.platform.module.payment.openapi.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

@TableName("open_transfer")
@Data
@EqualsAndHashCode(callSuper = true)
public class OpenTransferEntity extends PaymentEnterpriseBaseEntity {
    private String thirdBizNo;
    private String outBizNo;
    private String apiKey;
}
