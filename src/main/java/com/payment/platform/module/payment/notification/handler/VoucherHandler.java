/*
 * Handles the electronic voucher change notification in two steps. First it upserts the notified
 * voucher keyed by voucher id, copying only non-blank fields and converting amounts and the issue
 * date with lenient helpers. Then, when the notification carries pay_no, it queries the bill
 * detail through the Alipay client and inserts any related vouchers not yet stored. The upsert
 * runs before the query, so the notified voucher already exists when the returned list is scanned
 * and is skipped there. Failures of the remote call are logged and swallowed, while exceptions
 * from database work are logged in handle and rethrown.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcConsumeDetailQueryModel;
import com.alipay.api.domain.EcVoucherInfo;
import com.alipay.api.request.AlipayCommerceEcConsumeDetailQueryRequest;
import com.alipay.api.response.AlipayCommerceEcConsumeDetailQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.notification.entity.PayBillVoucherEntity;
import com.payment.platform.module.payment.notification.mapper.PayBillVoucherMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 电子凭证变更通知处理器
 * <p>
 * 对应方法：
 * <ul>
 *   <li>alipay.commerce.ec.voucher.change.notify - 电子凭证变更通知</li>
 * </ul>
 */
@Component
public class VoucherHandler extends BaseNotifyHandler {

    private static final Logger log = LoggerFactory.getLogger(VoucherHandler.class);

    private final PayBillVoucherMapper voucherMapper;
    /**
     * Supplies the Alipay client for the bill detail query, chosen by the enterprise id from the
     * notification, which may be null.
     */
    private final AlipayClientFactory  alipayClientFactory;

    @Override
    protected String[] acceptedMethods() {
        return new String[]{"alipay.commerce.ec.voucher.change.notify"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String voucherNo      = params.get("voucher_no");
        String voucherId      = params.get("voucher_id");
        // 凭证号：优先 voucher_id，兼容 voucher_no
        String id             = StrUtil.isNotBlank(voucherId) ? voucherId : voucherNo;
        String status         = params.get("status");          // 凭证状态
        String payNo          = params.get("pay_no");
        String voucherType    = params.get("voucher_type");
        // action and notify_reason appear only in the log line below; they do not change how the
        // voucher is saved.
        String action         = params.get("action");
        String notifyReason   = params.get("notify_reason");   // 触发原因
        // 开票结果字段
        String invoiceCode    = params.get("invoice_code");
        String invoiceNo      = params.get("invoice_no");
        String invoiceAmount  = params.get("invoice_amount");
        String taxAmount      = params.get("tax_amount");
        String issueDate      = params.get("issue_date");
        String checkCode      = params.get("check_code");
        String pdfUrl         = params.get("pdf_url");

        log.info("处理凭证变更通知: voucher_id={}, voucher_type={}, action={}, notify_reason={}, pay_no={}",
                id, voucherType, action, notifyReason, payNo);

        // Without either identifier there is no key to upsert on, so handling ends with a warning
        // and nothing is written or thrown.
        if (StrUtil.isBlank(id)) {
            log.warn("凭证变更通知缺少 voucher_id / voucher_no");
            return;
        }

        try {
            // 查询已存在的凭证记录（幂等性）
            PayBillVoucherEntity entity = voucherMapper.selectOne(
                    new LambdaQueryWrapper<PayBillVoucherEntity>()
                            .eq(PayBillVoucherEntity::getVoucherId, id));

            // A new entity gets its voucher id and tenant only here, so a later notification never
            // changes the tenant of an existing voucher.
            if (entity == null) {
                entity = new PayBillVoucherEntity();
                entity.setVoucherId(id);
                entity.setTenantId(tenantId(params));
                if (StrUtil.isNotBlank(payNo)) entity.setPayNo(payNo);
            }
            // Blank fields are skipped, so a notification that carries only a status change keeps
            // invoice data stored earlier. Unparsable amounts or dates pass the blank check but
            // convert to null and overwrite the stored value.
            if (StrUtil.isNotBlank(payNo))       entity.setPayNo(payNo);
            if (StrUtil.isNotBlank(voucherType))  entity.setVoucherType(voucherType);
            if (StrUtil.isNotBlank(status))       entity.setVoucherStatus(status);
            if (StrUtil.isNotBlank(invoiceCode))  entity.setInvoiceCode(invoiceCode);
            if (StrUtil.isNotBlank(invoiceNo))    entity.setInvoiceNo(invoiceNo);
            if (StrUtil.isNotBlank(invoiceAmount)) entity.setInvoiceAmount(toDecimal(invoiceAmount));
            if (StrUtil.isNotBlank(taxAmount))    entity.setTaxAmount(toDecimal(taxAmount));
            if (StrUtil.isNotBlank(issueDate))    entity.setIssueDate(toOffsetDateTime(issueDate));
            if (StrUtil.isNotBlank(checkCode))    entity.setCheckCode(checkCode);
            if (StrUtil.isNotBlank(pdfUrl))       entity.setPdfUrl(pdfUrl);

            // A freshly built entity has no primary key yet, so it is inserted; a row loaded by
            // the lookup carries its key and is updated.
            if (entity.getId() == null) {
                voucherMapper.insert(entity);
            } else {
                voucherMapper.updateById(entity);
            }

            log.info("凭证通知处理完成: voucher_id={}, status={}", id, entity.getVoucherStatus());

            // 有 pay_no 时，主动调用账单详情查询 API 补充凭证
            if (StrUtil.isNotBlank(payNo)) {
                // 补充凭证在通知凭证保存之后执行：接口错误直接返回，其他异常（如写库失败）经下方 catch
                // 抛出，本条通知整体回滚
                queryAndRefreshVoucherList(tenantId(params), payNo, params.get("enterprise_id"));
            }

        } catch (Exception e) {
            log.error("处理凭证变更通知异常: voucher_id={}, error={}", id, e.getMessage());
            throw e;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 内部方法
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 查询账单详情并补充凭证
     */
    private void queryAndRefreshVoucherList(Long tenantId, String payNo, String enterpriseId) {
        // Builds a bill detail query for pay_no and adds the enterprise id only when it is
        // present.
        AlipayCommerceEcConsumeDetailQueryModel model = new AlipayCommerceEcConsumeDetailQueryModel();
        model.setPayNo(payNo);
        if (StrUtil.isNotBlank(enterpriseId)) model.setEnterpriseId(enterpriseId);

        AlipayCommerceEcConsumeDetailQueryRequest request = new AlipayCommerceEcConsumeDetailQueryRequest();
        request.setBizModel(model);

        AlipayCommerceEcConsumeDetailQueryResponse response;
        try {
            // Only AlipayApiException is caught here; any other runtime exception from getting or
            // calling the client propagates to handle and fails the notification.
            response = alipayClientFactory.getClient(enterpriseId).execute(request);
        } catch (AlipayApiException e) {
            log.warn("查询账单详情失败（不影响凭证处理）: pay_no={}, error={}", payNo, e.getMessage());
            return;
        }

        // A null response or a business failure ends the refresh without writing anything; the
        // notified voucher saved earlier is not affected.
        if (response == null || !response.isSuccess()) {
            log.warn("查询账单详情失败（不影响凭证处理）: pay_no={}", payNo);
            return;
        }

        // 将凭证列表中新增的凭证写入 DB（幂等）
        List<EcVoucherInfo> voucherList = response.getRelatedVoucherList();
        if (voucherList == null || voucherList.isEmpty()) return;

        for (EcVoucherInfo v : voucherList) {
            // Entries without a voucher id are skipped. Ids already stored, including the notified
            // voucher saved above, are left untouched, so a repeated notification does not insert
            // them again.
            if (StrUtil.isBlank(v.getVoucherId())) continue;
            PayBillVoucherEntity exist = voucherMapper.selectOne(
                    new LambdaQueryWrapper<PayBillVoucherEntity>()
                            .eq(PayBillVoucherEntity::getVoucherId, v.getVoucherId()));
            if (exist != null) continue;

            PayBillVoucherEntity entity = new PayBillVoucherEntity();
            entity.setVoucherId(v.getVoucherId());
            entity.setTenantId(tenantId);
            // Related vouchers take the tenant and pay_no of the notification that triggered the
            // query, not values from the response.
            entity.setPayNo(payNo);
            entity.setVoucherType(v.getVoucherType());
            entity.setVoucherStatus(v.getVoucherContent()); // 以凭证内容字段作为状态
            // Only the first ten characters are parsed as an ISO date, so a value in the form
            // yyyy-MM-dd HH:mm:ss becomes midnight of that day at UTC+8. A shorter or malformed
            // value throws inside the try, and the issue date stays unset.
            if (StrUtil.isNotBlank(v.getVoucherDate())) {
                try {
                    entity.setIssueDate(LocalDate
                            .parse(v.getVoucherDate().substring(0, 10))
                            .atStartOfDay(ZoneOffset.ofHours(8)).toOffsetDateTime());
                } catch (Exception ignored) {}
            }
            // This insert has no retry or conflict handling; an exception here abandons the
            // remaining vouchers in the list and is logged and rethrown by handle.
            voucherMapper.insert(entity);
            log.info("凭证详情补充: voucher_id={}, pay_no={}", v.getVoucherId(), payNo);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 工具方法
    // ─────────────────────────────────────────────────────────────────────────

    private static BigDecimal toDecimal(String val) {
        // Blank or non-numeric text yields null rather than an exception; for example "6.00" gives
        // 6.00 and "six" gives null.
        if (StrUtil.isBlank(val)) return null;
        try { return new BigDecimal(val); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Same parsing rules as the order handler: a bare ISO date is taken as midnight at UTC+8,
     * otherwise a full offset date-time, otherwise "yyyy-MM-dd HH:mm:ss" at UTC+8, otherwise null.
     */
    private static OffsetDateTime toOffsetDateTime(String val) {
        if (StrUtil.isBlank(val)) return null;
        try {
            return LocalDate.parse(val, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay(ZoneOffset.ofHours(8)).toOffsetDateTime();
        } catch (Exception e1) {
            try { return OffsetDateTime.parse(val, DateTimeFormatter.ISO_OFFSET_DATE_TIME); }
            catch (Exception e2) {
                try { return LocalDateTime.parse(val, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.ofHours(8)); }
                catch (Exception e3) { return null; }
            }
        }
    }
    /**
     * Both dependencies are final and are supplied by the container through this constructor.
     */
    public VoucherHandler(final PayBillVoucherMapper voucherMapper, final AlipayClientFactory alipayClientFactory) {
        this.voucherMapper = voucherMapper;
        this.alipayClientFactory = alipayClientFactory;
    }
}
