/*
 * Processes account-change notifications for enterprise consumption: a transfer result, a
 * consumption charge or a refund. handle reads consume_type from the notification parameters and
 * routes it. A TRANSFER moves a matching DEALING transfer record to SUCCESS and tells the calling
 * party. CONSUME and REFUND first upsert the bill row by pay_no, then query the consume detail API
 * to store order and voucher rows, and, only when the bill row was newly inserted, adjust the
 * employee's available quota. Database errors always propagate so that the whole notification
 * fails, while remote-query and other non-database errors in the two later steps are only logged.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcConsumeDetailQueryModel;
import com.alipay.api.domain.EcOrderItem;
import com.alipay.api.domain.EcVoucherInfo;
import com.alipay.api.request.AlipayCommerceEcConsumeDetailQueryRequest;
import com.alipay.api.response.AlipayCommerceEcConsumeDetailQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.account.entity.TransferEntity;
import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.expense.quota.enums.QuotaStatus;
import com.payment.platform.module.payment.notification.entity.PayBillEntity;
import com.payment.platform.module.payment.notification.entity.PayBillOrderEntity;
import com.payment.platform.module.payment.notification.entity.PayBillVoucherEntity;
import com.payment.platform.module.payment.notification.mapper.PayBillMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillOrderMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillVoucherMapper;
import com.payment.platform.module.payment.openapi.service.OpenapiService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * 账单通知处理器
 *
 * <p>处理支付宝账单变动通知（alipay.commerce.ec.consume.change.notify）
 * 根据 consume_type 字段区分处理方式：
 * <ul>
 *   <li>TRANSFER → 转账完成通知</li>
 *   <li>CONSUME → 消费扣款通知</li>
 *   <li>REFUND → 退款回退通知</li>
 * </ul>
 *
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class BillHandler extends BaseNotifyHandler {

    private final PayBillMapper payBillMapper;
    private final PayBillOrderMapper billOrderMapper;
    private final PayBillVoucherMapper billVoucherMapper;
    private final TransferMapper transferMapper;
    private final QuotaMapper quotaMapper;
    private final ExpenseRuleMapper expenseRuleMapper;
    /**
     * Supplies a client per enterprise id; queryAndSaveBillDetail passes the notification's
     * enterprise_id, which may be blank.
     */
    private final AlipayClientFactory alipayClientFactory;
    /**
     * Used only after a transfer has been moved to SUCCESS, to push the result to the tenant that
     * started it.
     */
    private final OpenapiService openapiService;

    @Override
    protected String[] acceptedMethods() {
        // The single notify method name this handler claims; handle receives only notifications
        // with this method.
        return new String[]{"alipay.commerce.ec.consume.change.notify"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String payNo = params.get("pay_no");
        String consumeType = params.get("consume_type");
        String notifyReason = params.get("notify_reason");
        String enterpriseId = params.get("enterprise_id");
        String employeeId = params.get("employee_id");
        String consumeAmount = params.get("consume_amount");

        log.info("账单变动: pay_no={}, enterprise_id={}, consume_type={}, notify_reason={}, amount={}, employee_id={}",
                payNo, enterpriseId, consumeType, notifyReason, consumeAmount, employeeId);

        // A missing consume_type ends processing without an exception, so the notification does
        // not fail and is not redelivered for this reason.
        if (StrUtil.isBlank(consumeType)) {
            log.warn("消费账单通知缺少 consume_type: pay_no={}", payNo);
            return;
        }

        // 失败记录日志后抛出，由 NotificationService 回滚本条通知的写入并应答 fail，待支付宝重投
        try {
            // Any type other than TRANSFER, CONSUME or REFUND is logged and returns normally, with
            // nothing written.
            if ("TRANSFER".equals(consumeType)) {
                handleTransferComplete(params);
            } else if ("CONSUME".equals(consumeType) || "REFUND".equals(consumeType)) {
                handleConsumeOrRefund(params);
            } else {
                log.info("未知账单类型: consume_type={}, pay_no={}", consumeType, payNo);
            }
        } catch (Exception e) {
            log.error("处理消费账单通知异常: pay_no={}, consume_type={}", payNo, consumeType, e);
            throw e;
        }
    }

    /**
     * 处理 TRANSFER 类型：更新提现状态为 SUCCESS
     */
    private void handleTransferComplete(Map<String, String> params) {
        String payNo = params.get("pay_no");
        if (StrUtil.isBlank(payNo)) {
            log.warn("转账通知缺少 pay_no");
            return;
        }

        // payNo 可能对应 order_no，也可能是 out_biz_no
        TransferEntity transfer = transferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>()
                        .eq(TransferEntity::getOrderNo, payNo)
        );

        // 也尝试用 out_biz_no 查询
        if (transfer == null) {
            // Second lookup, used when no transfer has order_no equal to pay_no: the same value is
            // matched against out_biz_no.
            transfer = transferMapper.selectOne(
                    new LambdaQueryWrapper<TransferEntity>()
                            .eq(TransferEntity::getOutBizNo, payNo)
            );
        }

        if (transfer == null) {
            log.warn("转账通知: 未找到对应转账记录, pay_no={}", payNo);
            return;
        }

        // Only a DEALING record moves forward. A redelivered notification finds SUCCESS and
        // returns here, so notifyTransferResult is not called a second time.
        if (!"DEALING".equals(transfer.getStatus())) {
            log.info("转账通知: 记录已终态 pay_no={}, current_status={}", payNo, transfer.getStatus());
            return;
        }

        // 更新为成功状态
        transfer.setStatus("SUCCESS");
        // Together with clearing next_retry_at, this keeps the record out of any retry that
        // selects by these columns.
        transfer.setRetryCount(4);  // 标记重试终止
        transfer.setNextRetryAt(null);
        // The status is written before the caller is notified, so a failure in
        // notifyTransferResult propagates through handle with the update still inside the same
        // failing notification.
        transferMapper.updateById(transfer);

        log.info("转账通知更新成功: pay_no={}, out_biz_no={}, status=SUCCESS, retry已终止", payNo, transfer.getOutBizNo());

        // 通知调用方
        openapiService.notifyTransferResult(transfer.getOrderNo(), transfer.getOutBizNo(), transfer.getTenantId());
    }

    /**
     * 处理 CONSUME/REFUND 类型：保存账单 + 查询详情 + 同步额度
     */
    private void handleConsumeOrRefund(Map<String, String> params) {
        String payNo = params.get("pay_no");
        String enterpriseId = params.get("enterprise_id");
        String accountId = params.get("account_id");
        String employeeId = params.get("employee_id");
        String consumeType = params.get("consume_type");
        String consumeAmount = params.get("consume_amount");
        String gmtBizCreate = params.get("gmt_biz_create");
        String gmtRecievePay = params.get("gmt_recieve_pay");
        String peerPayAmount = params.get("peer_pay_amount");
        String notifyReason = params.get("notify_reason");
        String notifyMsg = params.get("notify_msg");
        String relatedPayNo = params.get("related_pay_no");
        String expenseRuleGroupId = params.get("expense_rule_group_id");
        String expenseSceneCode = params.get("expense_scene_code");
        // All fields are read as raw strings; conversion to numbers and timestamps happens in
        // saveBillBase, and blank values are tolerated there.
        String expenseType = params.get("expense_type");

        // 1. 保存账单基础数据（账单行首次入库才同步额度，重投不重复增减）
        boolean newBill = saveBillBase(tenantId(params), payNo, enterpriseId, accountId, employeeId, consumeType, consumeAmount,
                gmtBizCreate, gmtRecievePay, peerPayAmount, notifyReason, notifyMsg,
                relatedPayNo, expenseRuleGroupId, expenseSceneCode, expenseType);

        // 2. 调用 consume.detail.query 获取完整账单详情
        try {
            // This step fails softly: an API failure arrives as a RuntimeException and is only
            // logged, leaving the bill in status NEW. A DataAccessException is rethrown instead,
            // because the transaction can no longer commit.
            queryAndSaveBillDetail(tenantId(params), payNo, enterpriseId);
        } catch (Exception e) {
            // 写库失败（DataAccessException）已使事务失效，须抛出回滚整条通知
            if (e instanceof DataAccessException) throw e;
            log.warn("查询账单详情失败（不影响主流程）: pay_no={}, error={}", payNo, e.getMessage());
        }

        // 3. 同步额度
        try {
            // newBill is true only when saveBillBase inserted the row. A redelivered notification
            // updates the existing row, returns false and so never changes the quota twice for one
            // pay_no.
            if (newBill) syncExpenseQuota(employeeId, consumeType, consumeAmount, expenseRuleGroupId);
        } catch (Exception e) {
            if (e instanceof DataAccessException) throw e;
            log.warn("同步额度失败（不影响主流程）: pay_no={}, error={}", payNo, e.getMessage());
        }
    }

    /**
     * 保存账单基础数据，返回账单行是否为本次新建（无 pay_no 时为 false）
     */
    private boolean saveBillBase(Long tenantId, String payNo, String enterpriseId, String accountId,
                              String employeeId, String consumeType, String consumeAmount,
                              String gmtBizCreate, String gmtRecievePay, String peerPayAmount,
                              String notifyReason, String notifyMsg, String relatedPayNo,
                              String expenseRuleGroupId, String expenseSceneCode, String expenseType) {
        // Without a pay_no there is no key to upsert on, so nothing is written and the false
        // result also suppresses the quota sync.
        if (StrUtil.isBlank(payNo)) return false;

        // 幂等检查
        PayBillEntity existing = payBillMapper.selectOne(
                new LambdaQueryWrapper<PayBillEntity>()
                        .eq(PayBillEntity::getPayNo, payNo)
        );

        // Upsert keyed on pay_no: an existing row is overwritten with the latest notification
        // values, otherwise a new entity is filled and inserted.
        PayBillEntity bill = existing != null ? existing : new PayBillEntity();
        bill.setPayNo(payNo);
        // The tenant is set only once; a redelivery under a different tenant value keeps the
        // tenant stored first.
        if (bill.getTenantId() == null) bill.setTenantId(tenantId);
        bill.setEnterpriseId(enterpriseId);
        bill.setAccountId(accountId);
        bill.setEmployeeId(employeeId);
        bill.setConsumeType(consumeType);
        // Blank amounts and timestamps leave the stored value unchanged on an existing row. A
        // non-blank value that cannot be parsed converts to null and clears the field.
        if (StrUtil.isNotBlank(consumeAmount)) {
            bill.setConsumeAmount(toDecimal(consumeAmount));
        }
        if (StrUtil.isNotBlank(gmtBizCreate)) {
            bill.setGmtBizCreate(toOffsetDateTime(gmtBizCreate));
        }
        if (StrUtil.isNotBlank(gmtRecievePay)) {
            bill.setGmtRecievePay(toOffsetDateTime(gmtRecievePay));
        }
        if (StrUtil.isNotBlank(peerPayAmount)) {
            bill.setPeerPayAmount(toDecimal(peerPayAmount));
        }
        // These string fields are copied even when null, so a later notification without them
        // clears what an earlier one stored.
        bill.setNotifyReason(notifyReason);
        bill.setNotifyMsg(notifyMsg);
        bill.setRelatedPayNo(relatedPayNo);
        bill.setExpenseRuleGroupId(expenseRuleGroupId);
        bill.setExpenseSceneCode(expenseSceneCode);
        bill.setExpenseType(expenseType);
        // Every save, including a redelivery, resets the status to NEW; it becomes PROCESSED again
        // only if the detail query below succeeds.
        bill.setStatus("NEW");

        if (existing != null) {
            payBillMapper.updateById(bill);
        } else {
            payBillMapper.insert(bill);
        }

        log.info("保存账单基础数据: pay_no={}, type={}, amount={}, employee_id={}",
                payNo, consumeType, consumeAmount, employeeId);
        // True only for a fresh insert; this gates syncExpenseQuota in handleConsumeOrRefund.
        return existing == null;
    }

    /**
     * 调用 consume.detail.query 查询账单详情并保存
     */
    private void queryAndSaveBillDetail(Long tenantId, String payNo, String enterpriseId) {
        // Unreachable with a blank pay_no from saveBillBase, but the query needs pay_no as its
        // key, so it is guarded independently.
        if (StrUtil.isBlank(payNo)) return;

        AlipayCommerceEcConsumeDetailQueryModel model = new AlipayCommerceEcConsumeDetailQueryModel();
        model.setPayNo(payNo);
        if (StrUtil.isNotBlank(enterpriseId)) {
            model.setEnterpriseId(enterpriseId);
        }

        AlipayCommerceEcConsumeDetailQueryRequest request = new AlipayCommerceEcConsumeDetailQueryRequest();
        request.setBizModel(model);

        AlipayCommerceEcConsumeDetailQueryResponse response;
        try {
            // An AlipayApiException is wrapped in an unchecked exception, so handleConsumeOrRefund
            // treats it as a non-database failure and only logs it.
            response = alipayClientFactory.getClient(enterpriseId).execute(request);
        } catch (AlipayApiException e) {
            throw new RuntimeException("账单详情查询异常: " + e.getMessage(), e);
        }

        // A failed or empty response stores no order or voucher rows and leaves the bill status at
        // NEW.
        if (response == null || !response.isSuccess()) {
            log.warn("查询账单详情失败: pay_no={}, msg={}", payNo,
                    response != null ? response.getMsg() : "无响应");
            return;
        }

        // 保存订单信息
        if (response.getRelatedOrderInfo() != null) {
            EcOrderItem orderItem = response.getRelatedOrderInfo().getOrderInfo();
            if (orderItem != null) {
                PayBillOrderEntity orderEntity = new PayBillOrderEntity();
                orderEntity.setPayNo(payNo);
                orderEntity.setTenantId(tenantId);
                // The order row is keyed by the API's order id, not by pay_no, so a later bill
                // that references the same order overwrites this row's pay_no.
                orderEntity.setOrderNo(orderItem.getOrderId());
                orderEntity.setTradeNo(orderItem.getBizOutNo());
                orderEntity.setOrderTitle(orderItem.getOrderContent());
                orderEntity.setOrderStatus(orderItem.getOrderType());
                if (StrUtil.isNotBlank(orderItem.getGmtCreate())) {
                    try {
                        // The API time has a space between date and time and no zone. The space
                        // becomes 'T' and +08:00 is appended before parsing; on a parse failure
                        // gmtPayment stays null.
                        orderEntity.setGmtPayment(OffsetDateTime.parse(
                                orderItem.getGmtCreate().replace(" ", "T") + "+08:00"));
                    } catch (Exception ignored) {}
                }
                // 幂等插入
                PayBillOrderEntity exist = billOrderMapper.selectOne(
                        new LambdaQueryWrapper<PayBillOrderEntity>()
                                .eq(PayBillOrderEntity::getOrderNo, orderItem.getOrderId())
                );
                // The entity is new each time, so an update reuses the stored id to overwrite the
                // existing row instead of inserting a duplicate order_no.
                if (exist != null) {
                    orderEntity.setId(exist.getId());
                    billOrderMapper.updateById(orderEntity);
                } else {
                    billOrderMapper.insert(orderEntity);
                }
                log.info("保存账单订单信息: pay_no={}, order_no={}", payNo, orderItem.getOrderId());
            }

            // 保存子订单
            List<EcOrderItem> subOrders = response.getRelatedOrderInfo().getSubOrderList();
            if (subOrders != null) {
                // Sub-orders are upserted by order id in the same way, but they carry no title or
                // payment time.
                for (EcOrderItem sub : subOrders) {
                    PayBillOrderEntity subEntity = new PayBillOrderEntity();
                    subEntity.setPayNo(payNo);
                    subEntity.setTenantId(tenantId);
                    subEntity.setOrderNo(sub.getOrderId());
                    subEntity.setTradeNo(sub.getBizOutNo());
                    subEntity.setOrderStatus(sub.getOrderType());

                    PayBillOrderEntity exist = billOrderMapper.selectOne(
                            new LambdaQueryWrapper<PayBillOrderEntity>()
                                    .eq(PayBillOrderEntity::getOrderNo, sub.getOrderId())
                    );
                    if (exist != null) {
                        subEntity.setId(exist.getId());
                        billOrderMapper.updateById(subEntity);
                    } else {
                        billOrderMapper.insert(subEntity);
                    }
                }
            }
        }

        // 保存凭证信息
        List<EcVoucherInfo> voucherList = response.getRelatedVoucherList();
        if (voucherList != null) {
            for (EcVoucherInfo v : voucherList) {
                // A voucher without an id has no lookup key and is skipped, although the count
                // logged below still includes it.
                if (StrUtil.isBlank(v.getVoucherId())) continue;
                PayBillVoucherEntity voucher = billVoucherMapper.selectOne(
                        new LambdaQueryWrapper<PayBillVoucherEntity>()
                                .eq(PayBillVoucherEntity::getVoucherId, v.getVoucherId())
                );
                if (voucher == null) {
                    voucher = new PayBillVoucherEntity();
                    voucher.setVoucherId(v.getVoucherId());
                    // The tenant is set only when the voucher row is created; an existing row
                    // keeps its tenant while pay_no, type and content are refreshed.
                    voucher.setTenantId(tenantId);
                }
                voucher.setPayNo(payNo);
                voucher.setVoucherType(v.getVoucherType());
                voucher.setVoucherStatus(v.getVoucherContent());
                if (StrUtil.isNotBlank(v.getVoucherDate())) {
                    try {
                        // Only the first ten characters, the yyyy-MM-dd part, are parsed and set
                        // to midnight at +08:00. A shorter or malformed value throws, the
                        // exception is ignored and issueDate keeps its previous value.
                        voucher.setIssueDate(LocalDate.parse(
                                v.getVoucherDate().substring(0, 10))
                                .atStartOfDay(ZoneOffset.ofHours(8))
                                .toOffsetDateTime());
                    } catch (Exception ignored) {}
                }
                // A null id means the row was created above, so it is inserted; otherwise it was
                // found by voucher id and is updated.
                if (voucher.getId() == null) {
                    billVoucherMapper.insert(voucher);
                } else {
                    billVoucherMapper.updateById(voucher);
                }
            }
            log.info("保存账单凭证列表: pay_no={}, count={}", payNo, voucherList.size());
        }

        // 更新账单状态为 PROCESSED
        PayBillEntity bill = payBillMapper.selectOne(
                new LambdaQueryWrapper<PayBillEntity>()
                        .eq(PayBillEntity::getPayNo, payNo)
        );
        // The bill is read again by pay_no rather than passed in. It is present whenever
        // saveBillBase ran in the same notification.
        if (bill != null) {
            bill.setStatus("PROCESSED");
            payBillMapper.updateById(bill);
        }

        log.info("账单详情查询并保存完成: pay_no={}", payNo);
    }

    /**
     * 同步额度
     */
    private void syncExpenseQuota(String employeeId, String consumeType, String consumeAmount,
                                  String expenseRuleGroupId) {
        // The rule group id selects the institution and the employee selects the quota row;
        // without either there is nothing to adjust.
        if (StrUtil.isBlank(expenseRuleGroupId) || StrUtil.isBlank(employeeId)) return;

        BigDecimal expenseAmount = toDecimal(consumeAmount);
        // A blank, unparsable, zero or negative amount makes no change. The sign of the change
        // comes from consumeType, not from the amount.
        if (expenseAmount == null || expenseAmount.compareTo(BigDecimal.ZERO) <= 0) return;

        // 查找使用规则获取 institution_id
        ExpenseRuleEntity rule = expenseRuleMapper.selectOne(
                new LambdaQueryWrapper<ExpenseRuleEntity>()
                        .eq(ExpenseRuleEntity::getRuleId, expenseRuleGroupId)
        );
        // The notification's expense_rule_group_id is matched against the rule's rule_id to find
        // the institution owning the quota.
        if (rule == null || StrUtil.isBlank(rule.getInstitutionId())) {
            log.debug("同步额度跳过: 未找到使用规则 rule_id={}", expenseRuleGroupId);
            return;
        }

        // 查找额度记录
        QuotaEntity quota = quotaMapper.selectOne(
                new LambdaQueryWrapper<QuotaEntity>()
                        .eq(QuotaEntity::getEmployeeId, employeeId)
                        .eq(QuotaEntity::getInstitutionId, rule.getInstitutionId())
        );
        // The quota row is unique per employee and institution as far as selectOne is concerned.
        // An employee without one is skipped quietly.
        if (quota == null) {
            log.debug("同步额度跳过: 未找到额度记录 employee_id={}, institution_id={}",
                    employeeId, rule.getInstitutionId());
            return;
        }

        // A null available amount is treated as zero, so a refund on such a row sets available to
        // the refund amount.
        BigDecimal currentAvailable = quota.getAvailableAmount() != null
                ? quota.getAvailableAmount() : BigDecimal.ZERO;
        BigDecimal newAvailable;

        // Example: with available 50, a REFUND of 30 gives 80, while a CONSUME of 80 gives minus
        // 30, which is raised to 0 below.
        if ("REFUND".equals(consumeType)) {
            // 退款：增加额度
            newAvailable = currentAvailable.add(expenseAmount);
        } else {
            // 消费：扣减额度
            newAvailable = currentAvailable.subtract(expenseAmount);
            // Consumption never drives the stored balance below zero; any excess over the
            // available amount is dropped and not carried into later refunds.
            if (newAvailable.compareTo(BigDecimal.ZERO) < 0) {
                newAvailable = BigDecimal.ZERO;
            }
        }

        // 更新状态
        String newStatus = newAvailable.compareTo(BigDecimal.ZERO) <= 0
                ? QuotaStatus.QUOTA_EXHAUSTED.getValue()
                : QuotaStatus.QUOTA_ACTIVE.getValue();

        quota.setAvailableAmount(newAvailable);
        quota.setStatus(newStatus);
        // Balance and status are written from values read earlier in this call, with no check in
        // the update against concurrent changes to the same row.
        quotaMapper.updateById(quota);

        log.info("消费通知同步额度: employee_id={}, institution_id={}, type={}, amount={}, available={}, status={}",
                employeeId, rule.getInstitutionId(), consumeType, expenseAmount, newAvailable, newStatus);
    }

    /**
     * Returns null for blank or non-numeric input instead of throwing, so a malformed amount never
     * fails the notification. For example, "12.50" keeps its scale of 2.
     */
    private static BigDecimal toDecimal(String val) {
        if (StrUtil.isBlank(val)) return null;
        try {
            return new BigDecimal(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A date-only value is tried first and becomes midnight at +08:00. Otherwise a full ISO
     * date-time with offset is parsed as given, then "yyyy-MM-dd HH:mm:ss" read as +08:00.
     * Anything else yields null.
     */
    private static OffsetDateTime toOffsetDateTime(String val) {
        // Blank input returns null before any parsing; saveBillBase already skips blank
        // timestamps, so this guard covers other callers.
        if (StrUtil.isBlank(val)) return null;
        try {
            // 支持 "yyyy-MM-dd" 格式
            return LocalDate.parse(val, DateTimeFormatter.ISO_LOCAL_DATE)
                    .atStartOfDay(ZoneOffset.ofHours(8))
                    .toOffsetDateTime();
        } catch (Exception e) {
            try {
                // A value with a time part always fails the date-only attempt above and reaches
                // this parser, which keeps the offset given in the string.
                return OffsetDateTime.parse(val, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            } catch (Exception e2) {
                try {
                    // A space-separated value with no zone ends up here and is read as +08:00, the
                    // same zone used for API order times above.
                    return LocalDateTime.parse(val, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                            .atOffset(ZoneOffset.ofHours(8));
                } catch (Exception e3) {
                    // Null is returned for any remaining format, so a bad timestamp clears the
                    // field rather than failing the notification.
                    return null;
                }
            }
        }
    }
}
