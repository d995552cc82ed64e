package com.payment.platform.module.payment.notification.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.math.BigDecimal;
import java.time.OffsetDateTime;

/**
 * 账单凭证，按 voucherId 幂等；与账单仅通过 payNo 关联。
 */
@Data
@TableName("pay_bill_voucher")
@EqualsAndHashCode(callSuper = true)
public class PayBillVoucherEntity extends PaymentEnterpriseBaseEntity {

    /**
     * 凭证ID
     */
    private String voucherId;

    /**
     * 支付流水号
     */
    private String payNo;

    /**
     * 凭证类型
     */
    private String voucherType;

    /**
     * 凭证状态
     */
    private String voucherStatus;

    /**
     * 发票代码
     */
    private String invoiceCode;

    /**
     * 发票号码
     */
    private String invoiceNo;

    /**
     * 发票金额
     */
    private BigDecimal invoiceAmount;

    /**
     * 税额
     */
    private BigDecimal taxAmount;

    /**
     * 开票日期
     */
    private OffsetDateTime issueDate;

    /**
     * 校验码
     */
    private String checkCode;

    /**
     * 发票 PDF 地址
     */
    private String pdfUrl;
}
