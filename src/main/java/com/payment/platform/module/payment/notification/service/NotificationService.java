/*
 * Handles Alipay asynchronous notifications. A notification first takes a Redis lock keyed by
 * notify_id. Its RSA signature is then checked against the configured Alipay public key. After
 * that, the first injected handler that accepts its msg_method runs inside a transaction. Each
 * notification that gets the lock writes a log row with its verify and process outcome, and the
 * reply is the "success" or "fail" string. Handlers get their collaborators through a
 * NotifyContext built per dispatch, not by injection. Paged reads over the log, bill and order
 * tables are also offered.
 */
package com.payment.platform.module.payment.notification.service;

import com.alipay.api.internal.util.AlipaySignature;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.RedisLockUtil;
import com.payment.platform.core.alipay.AlipayConfig;
import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.notification.entity.AlipayNotifyLogEntity;
import com.payment.platform.module.payment.notification.entity.PayBillEntity;
import com.payment.platform.module.payment.notification.entity.PayBillOrderEntity;
import com.payment.platform.module.payment.notification.handler.BaseNotifyHandler;
import com.payment.platform.module.payment.notification.handler.NotifyContext;
import com.payment.platform.module.payment.notification.mapper.AlipayNotifyLogMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillOrderMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillVoucherMapper;
import com.payment.platform.module.payment.openapi.service.OpenapiService;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 通知服务（接入层）
 * <p>
 * 负责：验签 → 分发到 Handler → 日志
 */
@Service
@RequiredArgsConstructor
public class NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    private final AlipayNotifyLogMapper notifyLogMapper;
    private final PayBillMapper payBillMapper;
    private final PayBillOrderMapper payBillOrderMapper;
    private final PayBillVoucherMapper payBillVoucherMapper;
    private final TransferMapper transferMapper;
    private final EnterpriseMapper enterpriseMapper;
    private final ExpenseRuleMapper expenseRuleMapper;
    private final QuotaMapper quotaMapper;
    private final OpenapiService openapiService;
    private final AlipayConfig alipayConfig;
    private final RedisLockUtil redisLockUtil;
    private final TransactionTemplate transactionTemplate;

    /**
     * Shared static Jackson mapper used only to serialize the raw notification parameters into the
     * log message.
     */
    private static final ObjectMapper oMapper = new ObjectMapper();

    /**
     * Every bean implementing BaseNotifyHandler, injected by Spring. List order decides which
     * handler wins when more than one accepts a msg_method.
     */
    private final List<BaseNotifyHandler> handlers;

    @PostConstruct
    void init() {
        log.info("已注册 {} 个通知处理器: {}", handlers.size(),
                handlers.stream().map(h -> h.getClass().getSimpleName()).toList());
    }

    // ==================== 入口方法 ====================

    /**
     * 去重 → 验签 → 分发 → 落库
     * <p>
     * 分发在独立事务中执行：处理器失败时其写入全部回滚，异常在事务外记入通知日志（未处理）并应答 fail，
     * 支付宝重投后再完整处理一次。
     */
    public String verifyAndDispatch(Map<String, String> params) {
        String notifyId = params.get("notify_id");
        String msgMethod = params.get("msg_method");
        log.info("收到支付宝通知: msg_method={}, notify_id={}", msgMethod, notifyId);

        // A missing notify_id gives the key "notify:null", so all such notifications share one
        // lock.
        String lockKey = "notify:" + notifyId;
        // The returned token is the proof of ownership passed to unlock later. Null means the key
        // is already held.
        String lockValue = redisLockUtil.lock(lockKey, 60L);
        if (lockValue == null) {
            // 同一通知仍在处理中（可能失败），应答 fail 让支付宝稍后重投
            log.info("重复通知正在处理中, 应答 fail 待重投: notify_id={}", notifyId);
            // This returns before the try block, so the finally never unlocks a lock owned by
            // another request.
            return "fail";
        }

        AlipayNotifyLogEntity entry = new AlipayNotifyLogEntity();
        entry.setNotifyId(notifyId);
        entry.setMsgMethod(msgMethod);
        entry.setNotifyType(params.get("notify_type"));
        // The whole parameter map is kept as JSON. If serialization fails, toJson stores "{}".
        entry.setMessage(toJson(params));
        entry.setReceivedAt(OffsetDateTime.now());

        try {
            boolean verified = AlipaySignature.rsaCheckV1(params, alipayConfig.getAlipayPublicKey(),
                    alipayConfig.getCharset(), alipayConfig.getSignType());

            // verifyResult is set only once verification returns, which lets the catch block tell
            // whether rsaCheckV1 itself threw.
            entry.setVerifyResult(verified);
            if (!verified) {
                log.warn("支付宝通知验签失败: notify_id={}", notifyId);
                entry.setProcessResult(false);
                notifyLogMapper.insert(entry);
                return "fail";
            }

            // An exception from a handler propagates through executeWithoutResult into the catch
            // below. As a result, processResult becomes true only after the transaction has
            // committed.
            transactionTemplate.executeWithoutResult(status -> dispatch(msgMethod, params));
            entry.setProcessResult(true);
            notifyLogMapper.insert(entry);
            return "success";
        } catch (Exception e) {
            log.error("支付宝通知处理异常: notify_id={}", notifyId, e);
            // A null verifyResult means the exception came from signature checking, so the log
            // records it as unverified. Otherwise the earlier true is kept.
            if (entry.getVerifyResult() == null) entry.setVerifyResult(false);
            entry.setProcessResult(false);
            entry.setError(e.getMessage());
            notifyLogMapper.insert(entry);
            return "fail";
        } finally {
            // Runs on every path past the lock, including the unverified "fail" return, so the
            // next redelivery can take the lock.
            redisLockUtil.unlock(lockKey, lockValue);
        }
    }

    // ==================== 分发 ====================

    /**
     * 构建 Handler 处理上下文
     */
    private NotifyContext buildContext() {
        // Bundles the mappers and OpenapiService that handlers need. A fresh context is created
        // for each dispatch.
        return new NotifyContext()
                .setTransferMapper(transferMapper)
                .setEnterpriseMapper(enterpriseMapper)
                .setOpenapiService(openapiService)
                .setPayBillMapper(payBillMapper)
                .setPayBillOrderMapper(payBillOrderMapper)
                .setPayBillVoucherMapper(payBillVoucherMapper)
                .setExpenseRuleMapper(expenseRuleMapper)
                .setQuotaMapper(quotaMapper);
    }

    /**
     * A null msg_method makes this a no-op. The caller then still sets processResult true and
     * answers "success". An unmatched msg_method is treated the same way, after an info log.
     */
    private void dispatch(String msgMethod, Map<String, String> params) {
        if (msgMethod == null)
            return;
        NotifyContext ctx = buildContext();
        for (BaseNotifyHandler handler : handlers) {
            // The first accepting handler returns, so at most one handler runs per notification.
            if (handler.accept(msgMethod)) {
                handler.dispatch(msgMethod, params, ctx);
                return;
            }
        }
        log.info("未匹配的通知类型: {}", msgMethod);
    }

    // ==================== 工具方法 ====================

    private static String toJson(Map<String, String> params) {
        try {
            return oMapper.writeValueAsString(params);
        } catch (JsonProcessingException e) {
            log.warn("序列化通知消息失败", e);
            // The fallback keeps the log insert going when serialization fails. The only trace of
            // the failure is the warning.
            return "{}";
        }
    }

    // ==================== 查询接口 ====================

    public PageResult<AlipayNotifyLogEntity> getLogPage(int pageNo, int pageSize) {
        // MyBatis-Plus pages are 1-based, so pageNo 1 is the first page. The null wrapper means no
        // filter and no explicit ordering.
        Page<AlipayNotifyLogEntity> page = new Page<>(pageNo, pageSize);
        Page<AlipayNotifyLogEntity> result = notifyLogMapper.selectPage(page, null);
        // pageNo and pageSize are echoed back as passed in, not read from the page result.
        return PageResult.of(pageNo, pageSize, result.getTotal(), result.getRecords());
    }

    public PageResult<?> getBillPage(int pageNo, int pageSize) {
        Page<PayBillEntity> page = new Page<>(pageNo, pageSize);
        Page<PayBillEntity> result = payBillMapper.selectPage(page, null);
        return PageResult.of(pageNo, pageSize, result.getTotal(), result.getRecords());
    }

    public PageResult<?> getOrderPage(int pageNo, int pageSize) {
        Page<PayBillOrderEntity> page = new Page<>(pageNo, pageSize);
        Page<PayBillOrderEntity> result = payBillOrderMapper.selectPage(page, null);
        return PageResult.of(pageNo, pageSize, result.getTotal(), result.getRecords());
    }
}
