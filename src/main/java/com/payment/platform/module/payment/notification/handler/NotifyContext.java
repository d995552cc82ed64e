/*
 * Bundles the mappers and the open-API service that notification handlers work with into one
 * mutable holder, so a single object can be passed around instead of eight separate dependencies.
 * Each reference is stored through a setter that returns the same instance, so a caller can fill
 * it in one chained expression. Getters simply return whatever was last set. Nothing here
 * validates input, so any reference not yet set reads back as null.
 */
package com.payment.platform.module.payment.notification.handler;

import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillOrderMapper;
import com.payment.platform.module.payment.notification.mapper.PayBillVoucherMapper;
import com.payment.platform.module.payment.openapi.service.OpenapiService;

/**
 * 通知处理器共享上下文
 * <p>
 * 持有所有 Mapper 和 Service 引用，供各处理器使用。
 */
public class NotifyContext {

    /**
     * The eight references start as null and stay null until their setter is called. The class
     * does no injection itself, so whoever builds it decides which references are filled.
     */
    private TransferMapper         transferMapper;
    private EnterpriseMapper       enterpriseMapper;
    private OpenapiService         openapiService;
    private PayBillMapper          payBillMapper;
    private PayBillOrderMapper     payBillOrderMapper;
    private PayBillVoucherMapper   payBillVoucherMapper;
    private ExpenseRuleMapper      expenseRuleMapper;
    private QuotaMapper            quotaMapper;

    /**
     * Getters do no lazy lookup, so reading a reference before its setter has run returns null.
     */
    public TransferMapper getTransferMapper() {
        return transferMapper;
    }
    /**
     * Every setter has this shape: it stores the argument as given, null included, and returns
     * this. For example, new NotifyContext().setTransferMapper(a).setQuotaMapper(b) leaves the
     * other six references null.
     */
    public NotifyContext setTransferMapper(final TransferMapper transferMapper) {
        this.transferMapper = transferMapper;
        return this;
    }

    public EnterpriseMapper getEnterpriseMapper() {
        return enterpriseMapper;
    }
    public NotifyContext setEnterpriseMapper(final EnterpriseMapper enterpriseMapper) {
        this.enterpriseMapper = enterpriseMapper;
        return this;
    }

    public OpenapiService getOpenapiService() {
        return openapiService;
    }
    public NotifyContext setOpenapiService(final OpenapiService openapiService) {
        this.openapiService = openapiService;
        return this;
    }

    public PayBillMapper getPayBillMapper() {
        return payBillMapper;
    }
    public NotifyContext setPayBillMapper(final PayBillMapper payBillMapper) {
        this.payBillMapper = payBillMapper;
        return this;
    }

    public PayBillOrderMapper getPayBillOrderMapper() {
        return payBillOrderMapper;
    }
    public NotifyContext setPayBillOrderMapper(final PayBillOrderMapper payBillOrderMapper) {
        this.payBillOrderMapper = payBillOrderMapper;
        return this;
    }

    public PayBillVoucherMapper getPayBillVoucherMapper() {
        return payBillVoucherMapper;
    }
    public NotifyContext setPayBillVoucherMapper(final PayBillVoucherMapper payBillVoucherMapper) {
        this.payBillVoucherMapper = payBillVoucherMapper;
        return this;
    }

    public ExpenseRuleMapper getExpenseRuleMapper() {
        return expenseRuleMapper;
    }
    public NotifyContext setExpenseRuleMapper(final ExpenseRuleMapper expenseRuleMapper) {
        this.expenseRuleMapper = expenseRuleMapper;
        return this;
    }

    public QuotaMapper getQuotaMapper() {
        return quotaMapper;
    }
    public NotifyContext setQuotaMapper(final QuotaMapper quotaMapper) {
        this.quotaMapper = quotaMapper;
        return this;
    }
}
