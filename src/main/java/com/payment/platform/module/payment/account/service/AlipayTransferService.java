/*
 * Wraps the Alipay enterprise fund-account APIs for many enterprises: signing authorization,
 * opening an account book, deposit links, transfers, withdrawals and account listing. Each
 * operation builds an SDK model and sends it through the client that alipayClientFactory returns
 * for the enterprise id. It checks isSuccess and only then writes a local row through the
 * MyBatis-Plus mappers; SDK exceptions become BusinessException 400. A transfer that comes back
 * DEALING gets a retry schedule. retryDealingTransfers, syncStatus and transferSyncAllService
 * later settle it, mostly through syncTransferDetail's reflective order query, and report final
 * results through openapiService.
 */
package com.payment.platform.module.payment.account.service;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayRequest;
import com.alipay.api.domain.AlipayCommerceEcTransAccountCreateModel;
import com.alipay.api.domain.AlipayCommerceEcTransAccountDepositModel;
import com.alipay.api.domain.AlipayCommerceEcTransAccountQueryModel;
import com.alipay.api.domain.AlipayCommerceEcTransAccountTransferModel;
import com.alipay.api.domain.AlipayCommerceEcTransAccountWithdrawModel;
import com.alipay.api.domain.AlipayCommerceEcTransAuthorizeApplyModel;
import com.alipay.api.domain.FundAccountApiDTO;
import com.alipay.api.domain.TransParticipant;
import com.alipay.api.request.AlipayCommerceEcTransAccountCreateRequest;
import com.alipay.api.request.AlipayCommerceEcTransAccountDepositRequest;
import com.alipay.api.request.AlipayCommerceEcTransAccountQueryRequest;
import com.alipay.api.request.AlipayCommerceEcTransAccountTransferRequest;
import com.alipay.api.request.AlipayCommerceEcTransAccountWithdrawRequest;
import com.alipay.api.request.AlipayCommerceEcTransAuthorizeApplyRequest;
import com.alipay.api.response.AlipayCommerceEcTransAccountCreateResponse;
import com.alipay.api.response.AlipayCommerceEcTransAccountDepositResponse;
import com.alipay.api.response.AlipayCommerceEcTransAccountQueryResponse;
import com.alipay.api.response.AlipayCommerceEcTransAccountTransferResponse;
import com.alipay.api.response.AlipayCommerceEcTransAccountWithdrawResponse;
import com.alipay.api.response.AlipayCommerceEcTransAuthorizeApplyResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.utils.RedisLockUtil;
import com.payment.platform.common.utils.SnowflakeIdGenerator;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.core.tenant.TenantRunner;
import com.payment.platform.module.payment.account.dto.TransferCreateDTO;
import com.payment.platform.module.payment.account.entity.AccountEntity;
import com.payment.platform.module.payment.account.entity.DepositEntity;
import com.payment.platform.module.payment.account.entity.TransferEntity;
import com.payment.platform.module.payment.account.entity.WithdrawEntity;
import com.payment.platform.module.payment.account.mapper.AccountMapper;
import com.payment.platform.module.payment.account.mapper.DepositMapper;
import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.account.mapper.WithdrawMapper;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.payment.openapi.service.OpenapiService;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 支付宝企业转账通用服务（多租户版）
 * 提供转账授权、资金账户管理、充值、转账、提现
 *
 * @param alipayClientFactory 支付宝客户端工厂（按企业切换证书）
 * @param accountMapper       账户数据访问
 * @param transferMapper      转账记录数据访问
 * @param depositMapper       充值记录数据访问
 * @param withdrawMapper      提现记录数据访问
 * @param enterpriseMapper    企业数据访问
 * @param objectMapper        JSON 序列化工具
 * @param redisLockUtil       分布式锁工具
 */
@Service
public class AlipayTransferService {

    private static final Logger log = LoggerFactory.getLogger(AlipayTransferService.class);

    /**
     * Source of the per-enterprise Alipay client; every remote call in this class goes through
     * getClient with the enterprise id of the operation, so a wrong id sends the request under
     * another enterprise's credentials.
     */
    private final AlipayClientFactory alipayClientFactory;
    private final AccountMapper accountMapper;
    private final TransferMapper transferMapper;
    private final DepositMapper depositMapper;
    private final WithdrawMapper withdrawMapper;
    private final EnterpriseMapper enterpriseMapper;
    private final ObjectMapper objectMapper;
    /**
     * Used only by retryDealingTransfers to hold the cross-instance scan lock.
     */
    private final RedisLockUtil redisLockUtil;

    /**
     * Lazy proxy of this same bean. transfer calls insertFailedTransfer through it because a plain
     * this-call bypasses Spring's transactional proxy, and the REQUIRES_NEW propagation would then
     * be ignored.
     */
    @Autowired
    @Lazy
    private AlipayTransferService self;

    /**
     * Lazily injected; called by syncStatus and the retry job to report a final transfer result
     * downstream.
     */
    @Autowired
    @Lazy
    private OpenapiService openapiService;

    /**
     * 转账错误码翻译表（对应支付宝业务错误码）
     */
    private static final Map<String, String> TRANSFER_ERROR_HINTS = new LinkedHashMap<>();
    static {
        // Keys are Alipay sub codes and values are user-facing hints. The LinkedHashMap keeps
        // insertion order, which decides the winner in transfer's fallback scan: when sub_code is
        // not a key, the first key in this order that appears inside sub_msg is used.
        TRANSFER_ERROR_HINTS.put("SYSTEM_ERROR", "系统繁忙，请稍后重试");
        TRANSFER_ERROR_HINTS.put("INVALID_PARAMETER", "请求参数有误，请检查后重试");
        TRANSFER_ERROR_HINTS.put("AMOUNT_LESS_THAN_ONE_CENT", "转账金额不能低于 0.01 元");
        TRANSFER_ERROR_HINTS.put("BALANCE_IS_NOT_ENOUGH", "企业余额不足，建议充值");
        TRANSFER_ERROR_HINTS.put("BANK_RESPONSE_ERROR", "银行处理失败：账户异常");
        TRANSFER_ERROR_HINTS.put("CARD_BIN_ERROR", "收款银行账号不正确，请确认");
        TRANSFER_ERROR_HINTS.put("DUPLICATE_DIFFERENT_REQUEST", "重复请求但参数不一致，请检查");
        TRANSFER_ERROR_HINTS.put("EXCEED_LIMIT_SM_MIN_AMOUNT", "转账金额不能低于 0.1 元");
        TRANSFER_ERROR_HINTS.put("EXCEED_LIMIT_DM_MAX_AMOUNT", "超出单日转账限额，请明天再试或联系管理员提升限额");
        TRANSFER_ERROR_HINTS.put("INVALID_ACCOUNT_BOOK", "资金专户不存在，请检查专户号");
        TRANSFER_ERROR_HINTS.put("INVALID_CARDNO", "无效的收款银行卡号");
        TRANSFER_ERROR_HINTS.put("INVALID_IDENTITY_TYPE", "收款方身份类型不匹配");
        TRANSFER_ERROR_HINTS.put("NO_AGREEMENT", "无转账权限，请联系管理员");
        TRANSFER_ERROR_HINTS.put("PAYEE_CARD_INFO_ERROR", "收款方账号或银行卡信息有误，请核实");
        TRANSFER_ERROR_HINTS.put("PAYEE_NOT_EXIST", "收款账号不存在或姓名有误");
        TRANSFER_ERROR_HINTS.put("PAYER_BALANCE_NOT_ENOUGH", "付款方余额不足，建议充值");
        TRANSFER_ERROR_HINTS.put("REQUEST_PROCESSING", "系统处理中，请稍后重试");
        TRANSFER_ERROR_HINTS.put("TRANS_AUTH_NO_EXIST", "转账授权协议不存在，请先签约");
    }

    /**
     * Mappers and utilities arrive by constructor; self and openapiService are field-injected
     * lazily instead.
     */
    public AlipayTransferService(final AlipayClientFactory alipayClientFactory, final AccountMapper accountMapper, final TransferMapper transferMapper, final DepositMapper depositMapper, final WithdrawMapper withdrawMapper, final EnterpriseMapper enterpriseMapper, final ObjectMapper objectMapper, final RedisLockUtil redisLockUtil) {
        this.alipayClientFactory = alipayClientFactory;
        this.accountMapper = accountMapper;
        this.transferMapper = transferMapper;
        this.depositMapper = depositMapper;
        this.withdrawMapper = withdrawMapper;
        this.enterpriseMapper = enterpriseMapper;
        this.objectMapper = objectMapper;
        this.redisLockUtil = redisLockUtil;
    }

    /**
     * Asks Alipay for a signing link for the enterprise and returns it under sign_url. A null link
     * becomes an empty string because Map.of rejects null values. A failed response and an SDK
     * exception both end as BusinessException 400. Nothing is stored locally.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> authorizeApply(String enterpriseId) {
        try {
            AlipayCommerceEcTransAuthorizeApplyModel model = new AlipayCommerceEcTransAuthorizeApplyModel();
            model.setEnterpriseId(enterpriseId);

            AlipayCommerceEcTransAuthorizeApplyRequest request = new AlipayCommerceEcTransAuthorizeApplyRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAuthorizeApplyResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "申请转账授权失败: " + response.getMsg());
            }

            return Map.of("sign_url", response.getSignUrl() != null ? response.getSignUrl() : "");
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "申请转账授权失败: " + e.getMessage());
        }
    }

    /**
     * 开通资金专户
     *
     * @param enterpriseId 支付宝企业 ID
     * @return Map（enterprise_id, account_book_id）
     */
    @Transactional
    public Map<String, String> createAccount(String enterpriseId) {
        try {
            AlipayCommerceEcTransAccountCreateModel model = new AlipayCommerceEcTransAccountCreateModel();
            model.setEnterpriseId(enterpriseId);
            // Account type ALL and scene B2B_TRANS are fixed here and copied into the local row;
            // queryAccounts later keeps only Alipay accounts with this same B2B_TRANS scene.
            model.setAccountType("ALL");
            model.setScene("B2B_TRANS");

            AlipayCommerceEcTransAccountCreateRequest request = new AlipayCommerceEcTransAccountCreateRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAccountCreateResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "开通资金专户失败: " + response.getMsg());
            }

            // The local row is written only after Alipay reports success. It starts with status
            // ACTIVE and sign status PENDING, and it is keyed by the account book id that transfer
            // later looks up.
            AccountEntity account = new AccountEntity();
            account.setEnterpriseId(enterpriseId);
            account.setAccountBookId(response.getAccountBookId());
            account.setAccountType(model.getAccountType());
            account.setScene(model.getScene());
            account.setStatus("ACTIVE");
            account.setSignStatus("PENDING");
            accountMapper.insert(account);

            // Map.of throws on null values, so a missing account book id is returned as an empty
            // string; enterpriseId must be non-null for the same reason.
            return Map.of(
                    "enterprise_id", enterpriseId,
                    "account_book_id", response.getAccountBookId() != null
                            ? response.getAccountBookId() : ""
            );
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "开通资金专户失败: " + e.getMessage());
        }
    }

    /**
     * 充值（生成支付链接）
     *
     * @param enterpriseId   支付宝企业 ID
     * @param accountBookId  资金专户 ID
     * @param amount         充值金额
     * @param remark         备注
     * @return Map（url 充值链接）
     */
    @Transactional
    public Map<String, String> deposit(String enterpriseId, String accountBookId,
                                       BigDecimal amount, String remark) {
        try {
            AlipayCommerceEcTransAccountDepositModel model = new AlipayCommerceEcTransAccountDepositModel();
            model.setEnterpriseId(enterpriseId);
            model.setAccountBookId(accountBookId);
            // amount must be non-null. toPlainString keeps the value out of scientific notation,
            // so BigDecimal 1E+2 is sent as "100".
            model.setAmount(amount.toPlainString());
            // A fresh Snowflake id is the business number for this request; the same value is
            // stored on the deposit row, tying the local record to the Alipay order.
            model.setOutBizNo(SnowflakeIdGenerator.nextIdStr());

            AlipayCommerceEcTransAccountDepositRequest request = new AlipayCommerceEcTransAccountDepositRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAccountDepositResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "充值失败: " + response.getMsg());
            }

            // The response carries only a payment url, so the row is recorded as DEALING. No
            // method in this class changes a deposit row after this insert.
            DepositEntity deposit = new DepositEntity();
            deposit.setEnterpriseId(enterpriseId);
            deposit.setOutBizNo(model.getOutBizNo());
            deposit.setAccountBookId(accountBookId);
            deposit.setAmount(amount);
            deposit.setUrl(response.getUrl());
            deposit.setStatus("DEALING");
            deposit.setRemark(remark);
            depositMapper.insert(deposit);

            return Map.of("url", response.getUrl() != null ? response.getUrl() : "");
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "充值失败: " + e.getMessage());
        }
    }

    /**
     * 转账
     *
     * @param dto 转账请求参数
     * @return Map 包含提示消息/转账结果
     */
    @Transactional
    public Map<String, Object> transfer(TransferCreateDTO dto) {
        // The DTO is unpacked up front. amount and payeeInfo must be non-null: later lines call
        // amount.toPlainString() and payeeInfo.get without checks.
        String accountBookId = dto.getAccountBookId();
        String enterpriseId = dto.getEnterpriseId();
        BigDecimal amount = dto.getAmount();
        String orderTitle = dto.getOrderTitle();
        String remark = dto.getRemark();
        Map<String, Object> payeeInfo = dto.getPayeeInfo();
        Map<String, Object> extInfo = dto.getExtInfo();
        // The account is found by account book id alone, and selectOne expects at most one
        // matching row. From here on the account's enterprise id, not the DTO's, is sent to
        // Alipay.
        AccountEntity account = accountMapper.selectOne(
                new LambdaQueryWrapper<AccountEntity>()
                        .eq(AccountEntity::getAccountBookId, accountBookId)
        );
        if (account == null) {
            throw new BusinessException(400, "资金账户不存在");
        }
        // Each check runs only when the DTO carries that id. A null tenant id skips the 403 check,
        // and a null enterprise id skips the 400 check.
        if (dto.getTenantId() != null && !dto.getTenantId().equals(account.getTenantId())) {
            throw new BusinessException(403, "无权限操作");
        }
        if (enterpriseId != null && !enterpriseId.equals(account.getEnterpriseId())) {
            throw new BusinessException(400, "参数错误");
        }
        // 未传订单标题时，按所属企业名称生成
        if ((orderTitle == null || orderTitle.isBlank()) && account.getEnterpriseId() != null) {
            // When the account has no enterprise id, or the enterprise has no name, orderTitle
            // stays as passed, possibly null or blank, and is sent unchanged.
            EnterpriseEntity ent = enterpriseMapper.selectOne(
                    new LambdaQueryWrapper<EnterpriseEntity>().eq(EnterpriseEntity::getEnterpriseId, account.getEnterpriseId()));
            if (ent == null) {
                throw new BusinessException(400, "资金账户所属企业不存在");
            }
            if (ent.getName() != null) {
                orderTitle = "来自" + ent.getName() + "转账";
            }
        }

        try {
            AlipayCommerceEcTransAccountTransferModel model = new AlipayCommerceEcTransAccountTransferModel();
            model.setEnterpriseId(account.getEnterpriseId());
            model.setAccountBookId(account.getAccountBookId());
            // Each call creates a new out_biz_no, so resubmitting the same DTO makes a separate
            // Alipay transfer. This value keys the local row and all later lookups in syncStatus
            // and syncTransferDetail.
            model.setOutBizNo(SnowflakeIdGenerator.nextIdStr());
            model.setAmount(amount.toPlainString());
            model.setOrderTitle(orderTitle);

            TransParticipant payee = new TransParticipant();
            // payeeInfo uses snake_case keys: identity_type, name, identity and the optional
            // bankcard_ext_info map. Values are cast to String, so a non-string value throws
            // ClassCastException, which the AlipayApiException catch below does not handle.
            payee.setIdentityType((String) payeeInfo.get("identity_type"));
            payee.setName((String) payeeInfo.get("name"));
            payee.setIdentity((String) payeeInfo.get("identity"));

            @SuppressWarnings("unchecked")
            Map<String, Object> bankcardInfo = (Map<String, Object>) payeeInfo.get("bankcard_ext_info");
            // Bank card details are copied by reflection. Each snake_case key becomes a setter
            // name, e.g. account_type gives setAccountType, called with the value as a String.
            // Keys with no such setter, non-string values, and any failure to load or attach the
            // DTO are skipped silently, so the transfer still goes out without that detail.
            if (bankcardInfo != null) {
                try {
                    Class<?> bceClass = Class.forName("com.alipay.api.domain.BankCardExtInfoDTO");
                    Object bce = bceClass.getDeclaredConstructor().newInstance();
                    for (Map.Entry<String, Object> entry : bankcardInfo.entrySet()) {
                        String setter = "set" + cn.hutool.core.util.StrUtil.upperFirst(cn.hutool.core.util.StrUtil.toCamelCase(entry.getKey()));
                        try {
                            bceClass.getMethod(setter, String.class).invoke(bce, entry.getValue());
                        } catch (Exception ignored) {}
                    }
                    payee.getClass().getMethod("setBankcardExtInfo", bceClass).invoke(payee, bce);
                } catch (Exception ignored) {}
            }
            model.setPayeeInfo(payee);

            if (remark != null && !remark.isBlank()) {
                model.setRemark(remark);
            }

            AlipayCommerceEcTransAccountTransferRequest request = new AlipayCommerceEcTransAccountTransferRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAccountTransferResponse response =
                    alipayClientFactory.getClient(account.getEnterpriseId()).execute(request);

            // sub_code and sub_msg are turned into empty strings so the map lookup and the
            // contains scan below never see null.
            String subCode = response.getSubCode() != null ? response.getSubCode() : "";
            String subMsg = response.getSubMsg() != null ? response.getSubMsg() : "";

            // The entity is filled before the success check so the same object serves both the
            // failure insert and the normal insert. The amount is rebuilt from the exact string
            // sent, so the stored value matches the request.
            TransferEntity transfer = new TransferEntity();
            transfer.setEnterpriseId(model.getEnterpriseId());
            transfer.setOutBizNo(model.getOutBizNo());
            transfer.setAccountBookId(model.getAccountBookId());
            transfer.setAmount(new BigDecimal(model.getAmount()));
            transfer.setOrderTitle(model.getOrderTitle());
            // The whole payeeInfo map, including any bank card fields, is stored as JSON; toJson
            // falls back to "{}" if it can't be serialized.
            transfer.setPayeeInfo(toJson(payeeInfo));
            transfer.setPayeeType((String) payeeInfo.get("identity_type"));
            transfer.setStatus(response.getStatus());
            transfer.setOrderNo(response.getOrderNo());
            transfer.setFundOrderId(response.getFundOrderId());
            transfer.setRemark(remark != null ? remark : "");
            if (extInfo != null) {
                transfer.setExtInfo(toJson(extInfo));
            }

            // The hint is chosen in four steps: an exact sub_code match, then the first table key
            // contained in sub_msg, then the raw sub_msg, then msg. E.g. an empty sub_code with
            // sub_msg "PAYEE_NOT_EXIST: ..." yields the PAYEE_NOT_EXIST hint.
            if (!response.isSuccess()) {
                String hint = TRANSFER_ERROR_HINTS.get(subCode);
                if (hint == null) {
                    for (Map.Entry<String, String> entry : TRANSFER_ERROR_HINTS.entrySet()) {
                        if (subMsg.contains(entry.getKey())) {
                            hint = entry.getValue();
                            break;
                        }
                    }
                }
                if (hint == null) {
                    hint = !subMsg.isEmpty() ? subMsg : response.getMsg();
                }
                log.error("支付宝转账失败: code={}, msg={}, sub_code={}, sub_msg={}",
                        response.getCode(), response.getMsg(), subCode, subMsg);
                // Going through self commits the FAIL row in its own transaction before the
                // BusinessException below rolls this one back. A direct call would put the row in
                // this transaction, and the rollback would lose it.
                self.insertFailedTransfer(transfer, response.getMsg(), subCode, subMsg, remark != null ? remark : "");
                throw new BusinessException(400, "转账失败: " + hint);
            }

            // Only DEALING results get a retry schedule: retry count 0 and a first check in five
            // minutes, matching RETRY_INTERVALS[0]. Any other status leaves next_retry_at unset,
            // and the retry scan skips rows where it is null.
            if ("DEALING".equals(response.getStatus())) {
                transfer.setRetryCount(0);
                transfer.setNextRetryAt(OffsetDateTime.now().plusMinutes(5));
            }
            transferMapper.insert(transfer);

            // A LinkedHashMap is used instead of Map.of because order_no and fund_order_id may be
            // null in the response.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", response.getStatus());
            result.put("order_no", response.getOrderNo());
            result.put("fund_order_id", response.getFundOrderId());
            result.put("out_biz_no", model.getOutBizNo());
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "转账失败: " + e.getMessage());
        }
    }

    /**
     * 转账失败记录独立持久化（REQUIRES_NEW），不受外层事务回滚影响。
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void insertFailedTransfer(TransferEntity transfer, String alipayMsg,
                                      String subCode, String subMsg, String userRemark) {
        // Overwrites status, remark and error fields on the entity the caller passed in. remark
        // becomes msg followed by sub_code and sub_msg in parentheses, e.g. msg "Business Failed",
        // code X, message Y gives "Business Failed (X Y)".
        transfer.setStatus("FAIL");
        transfer.setRemark(alipayMsg + " (" + subCode + " " + subMsg + ")");
        transfer.setErrorCode(subCode);
        transfer.setErrorMsg(subMsg);
        transferMapper.insert(transfer);
    }

    /**
     * 提现
     *
     * @param enterpriseId   支付宝企业 ID
     * @param accountBookId  资金专户 ID
     * @param amount         提现金额
     * @param remark         备注
     * @return Map（enterprise_id, account_book_id）
     */
    @Transactional
    public Map<String, String> withdraw(String enterpriseId, String accountBookId,
                                        BigDecimal amount, String remark) {
        // The enterprise must exist locally before Alipay is called; no local account row is read
        // here.
        EnterpriseEntity enterprise = enterpriseMapper.selectOne(
                new LambdaQueryWrapper<EnterpriseEntity>().eq(EnterpriseEntity::getEnterpriseId, enterpriseId)
        );
        if (enterprise == null) {
            throw new BusinessException(400, "企业不存在");
        }
        try {
            AlipayCommerceEcTransAccountWithdrawModel model = new AlipayCommerceEcTransAccountWithdrawModel();
            model.setEnterpriseId(enterpriseId);
            model.setAccountBookId(accountBookId);
            // amount must be non-null; it is sent as a plain decimal string, as in deposit.
            model.setAmount(amount.toPlainString());
            model.setOutBizNo(SnowflakeIdGenerator.nextIdStr());
            if (remark != null && !remark.isBlank()) {
                model.setRemark(remark);
            }

            AlipayCommerceEcTransAccountWithdrawRequest request = new AlipayCommerceEcTransAccountWithdrawRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAccountWithdrawResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "提现失败: " + response.getMsg());
            }

            // The row is written only after Alipay accepts the request. Its status is recorded as
            // SUCCESS from that acceptance alone, with no later status query.
            WithdrawEntity withdraw = new WithdrawEntity();
            withdraw.setEnterpriseId(enterpriseId);
            withdraw.setOutBizNo(model.getOutBizNo());
            withdraw.setAccountBookId(accountBookId);
            withdraw.setAmount(amount);
            withdraw.setStatus("SUCCESS");
            withdraw.setOrderNo(response.getOrderNo());
            withdraw.setRemark(remark);
            withdrawMapper.insert(withdraw);

            log.info("资金专户提现发起成功: 企业: {}, 金额: {}", enterpriseId, amount);
            // Map.of throws on null values, so accountBookId must be non-null. Otherwise the
            // exception comes after the insert, and the transaction rolls the insert back.
            return Map.of(
                    "enterprise_id", enterpriseId,
                    "account_book_id", accountBookId
            );
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "提现失败: " + e.getMessage());
        }
    }

    /**
     * 查询资金账户信息
     *
     * @param enterpriseId 支付宝企业 ID
     * @return 账户列表
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryAccounts(String enterpriseId) {
        try {
            AlipayCommerceEcTransAccountQueryModel model = new AlipayCommerceEcTransAccountQueryModel();
            model.setEnterpriseId(enterpriseId);

            AlipayCommerceEcTransAccountQueryRequest request = new AlipayCommerceEcTransAccountQueryRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransAccountQueryResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (!response.isSuccess()) {
                throw new BusinessException(400, "查询资金专户失败: " + response.getMsg());
            }

            // Only B2B_TRANS accounts are returned, the scene createAccount opens. Scene, account
            // book id and enable status are read by reflection. An account whose scene getter
            // fails is skipped, and so is one whose later getters fail, rather than failing the
            // whole query; an empty or null list returns an empty result.
            List<Map<String, Object>> result = new ArrayList<>();
            if (response.getAccountList() != null) {
                for (FundAccountApiDTO account : response.getAccountList()) {
                    String scene = null;
                    try {
                        scene = (String) account.getClass().getMethod("getScene").invoke(account);
                    } catch (Exception e) {
                        continue;
                    }
                    if (!"B2B_TRANS".equals(scene)) {
                        continue;
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    try {
                        m.put("account_book_id", account.getClass().getMethod("getAccountBookId").invoke(account));
                        m.put("scene", scene);
                        m.put("status", account.getClass().getMethod("getEnableStatus").invoke(account));
                        m.put("available_amount", account.getAvailableAmount());
                        result.add(m);
                    } catch (Exception ignored) {}
                }
            }
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "查询资金专户失败: " + e.getMessage());
        }
    }

    /**
     * 同步转账状态
     *
     * @param outBizNo  业务流水号
     * @param status    支付宝返回的真实状态
     * @param errorCode 错误码
     * @param errorMsg  错误描述
     * @return Map（out_biz_no, status, error_code, error_msg）
     */
    @Transactional
    public Map<String, Object> syncStatus(String outBizNo, String status,
                                          String errorCode, String errorMsg) {
        // Only a DEALING record can be synced; any other status answers 400, so a final state is
        // never overwritten through this path. An unknown out_biz_no answers 404.
        TransferEntity transfer = transferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>().eq(TransferEntity::getOutBizNo, outBizNo)
        );
        if (transfer == null) {
            throw new BusinessException(404, "转账记录不存在: " + outBizNo);
        }
        if (!"DEALING".equals(transfer.getStatus())) {
            throw new BusinessException(400, "转账记录当前状态为 " + transfer.getStatus() + "，无需同步");
        }

        // The given status is stored without checking its value. Passing DEALING updates only the
        // error fields, sends no notification and leaves any retry schedule as it was.
        transfer.setStatus(status);
        // A null error argument keeps the stored value rather than clearing it.
        if (errorCode != null) {
            transfer.setErrorCode(errorCode);
        }
        if (errorMsg != null) {
            transfer.setErrorMsg(errorMsg);
        }
        transferMapper.updateById(transfer);
        // 手动同步为终态后通知下游系统
        if (!"DEALING".equals(status)) {
            // The notification runs inside this transaction, so an exception thrown from it rolls
            // back the status update as well.
            openapiService.notifyTransferResult(transfer.getOrderNo(), transfer.getOutBizNo(), transfer.getTenantId());
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("out_biz_no", transfer.getOutBizNo());
        result.put("status", transfer.getStatus());
        result.put("error_code", transfer.getErrorCode());
        result.put("error_msg", transfer.getErrorMsg());
        return result;
    }

    /** 各轮 DEALING 反查间隔 [分钟]，下次检查时间 = 创建时间 + RETRY_INTERVALS[0..累加后的 retryCount] 之和 */
    private static final int[] RETRY_INTERVALS = {5, 10, 45, 60};

    /**
     * One Redis key shared by all instances, so only one of them runs the retry scan at a time.
     */
    private static final String RETRY_LOCK_KEY = "retry:dealing_transfers";
    private static final long RETRY_LOCK_TTL = 120;

    /**
     * 定时任务：定时反查 DEALING 状态的转账记录。
     * - 扫描已到下次反查时间的 DEALING 记录，调用 trans.order.query 反查真实状态：
     *   1. 反查结果为终态：更新状态，结束重试并通知下游系统
     *   2. 反查结果仍为 DEALING：
     *      - 银行卡转账（BANK_CARD）→ 保持 DEALING，最多重试 3 次，累加重试次数并更新 next_retry_at
     *      - 其他转账 → 直接判定 FAIL
     *      - 银行卡超过重试次数仍无终态 → FAIL
     * - 分布式锁：保证多实例环境下定时任务不重复执行
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 5000)
    public void retryDealingTransfers() {
        // 定时任务没有登录用户，租户拦截器会只看 tenant_id=0：以平台系统身份执行，才能反查各租户的记录
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            // Re-enters this method through TenantRunner and then returns, so the body below runs
            // only in a call whose security context holds an authentication.
            TenantRunner.runAs(null, this::retryDealingTransfers);
            return;
        }
        // 分布式锁：防止多实例重复执行（TTL=120s）
        String lockValue = redisLockUtil.lock(RETRY_LOCK_KEY, RETRY_LOCK_TTL);
        // A null lock value means another holder has the key. Returning here comes before the try,
        // so the finally below never releases a lock this run did not take.
        if (lockValue == null) {
            log.debug("[重试任务] 上一轮尚未完成或另一实例执行中，跳过");
            return;
        }
        try {
            log.info("[重试任务] ====== 开始执行 ======");
            int processed = 0;
            int scanned = 0;
            // One timestamp is taken for the whole run, so rows that fall due during the loop wait
            // for the next run.
            OffsetDateTime now = OffsetDateTime.now();

            // Selects DEALING rows with retry_count below 4 whose next_retry_at has passed,
            // earliest due first. Setting retry_count to 4, as both final branches below do, takes
            // a row out of this scan for good.
            List<TransferEntity> dealingList = transferMapper.selectList(
                    new LambdaQueryWrapper<TransferEntity>()
                            .eq(TransferEntity::getStatus, "DEALING")
                            .lt(TransferEntity::getRetryCount, 4)
                            .isNotNull(TransferEntity::getNextRetryAt)
                            .le(TransferEntity::getNextRetryAt, now)
                            .orderByAsc(TransferEntity::getNextRetryAt)
            );
            // Returning inside the try still reaches the finally, so the lock is released.
            if (dealingList.isEmpty()) {
                return;
            }
            scanned += dealingList.size();
            log.info("[重试任务] 扫描到 {} 条待反查记录", scanned);

            for (TransferEntity transfer : dealingList) {
                String outBizNo = transfer.getOutBizNo();
                String enterpriseId = transfer.getEnterpriseId();
                String orderNo = transfer.getOrderNo() != null ? transfer.getOrderNo() : "";
                // A null retry count is treated as 0, the same as a freshly created DEALING row.
                int retryCount = transfer.getRetryCount() != null ? transfer.getRetryCount() : 0;

                try {
                    // A non-null result means syncTransferDetail has already saved the final
                    // status. Null means still DEALING, ORDER_NOT_EXIST, a null response or an SDK
                    // without the query class.
                    String syncResult = syncTransferDetail(outBizNo, enterpriseId, orderNo);
                    if (syncResult != null) {
                        // 反查返回终态：状态已更新，结束重试
                        TransferEntity patch = new TransferEntity();
                        // A fresh entity with only the id and retry fields is written, so the
                        // stale DEALING status still held in transfer is not written back over the
                        // status just saved.
                        patch.setId(transfer.getId());
                        patch.setRetryCount(4);
                        patch.setNextRetryAt(null);
                        transferMapper.updateById(patch);
                        log.info("[重试任务] out_biz_no={}, retry={}/4, result={}, 已更新",
                                outBizNo, retryCount + 1, syncResult);
                        processed++;
                        // 终态通知下游系统
                        try {
                            // Downstream gets the order number when known and the out_biz_no
                            // otherwise. A notification error is swallowed so one record cannot
                            // stop the batch.
                            openapiService.notifyTransferResult(
                                    (orderNo != null && !orderNo.isEmpty()) ? orderNo : outBizNo,
                                    outBizNo,
                                    transfer.getTenantId());
                        } catch (Exception ignored) {}
                    } else {
                        // 反查仍为 DEALING → 判断是否满足重试次数限制
                        boolean isCardTransfer = "BANK_CARD".equals(transfer.getPayeeType());
                        // Only BANK_CARD payees are rescheduled. With maxRetries 3, retry counts
                        // 0, 1 and 2 reschedule and count 3 fails, which gives four queries in
                        // all. Any other payee type fails at its first still-DEALING query.
                        int maxRetries = isCardTransfer ? 3 : 0;

                        if (retryCount < maxRetries) {
                            // The next check is measured from creation: for retry count r it adds
                            // RETRY_INTERVALS[0] through [r+1]. So r=0 gives 5+10=15 minutes after
                            // creation, r=1 gives 60 and r=2 gives 120. Without a created time the
                            // sum is added to now.
                            int accumulated = 0;
                            for (int i = 0; i <= retryCount + 1 && i < RETRY_INTERVALS.length; i++) {
                                accumulated += RETRY_INTERVALS[i];
                            }
                            transfer.setRetryCount(retryCount + 1);
                            transfer.setNextRetryAt(
                                    transfer.getCreatedTime() != null
                                            ? transfer.getCreatedTime().plusMinutes(accumulated)
                                            : OffsetDateTime.now().plusMinutes(accumulated));
                            log.info("[重试任务] out_biz_no={}, payee_type={}, retry={}/{}, 仍DEALING, 下次={}",
                                    outBizNo, transfer.getPayeeType(), retryCount + 1, maxRetries + 1,
                                    transfer.getNextRetryAt());
                        } else {
                            // 超出重试次数仍 DEALING → 判定 FAIL
                            transfer.setStatus("FAIL");
                            transfer.setRetryCount(4);
                            transfer.setNextRetryAt(null);
                            // The reason is stored in error_msg only; the remark set at transfer
                            // time is left unchanged.
                            String failReason = isCardTransfer
                                    ? "反查超时判定为失败"
                                    : "支付宝转账仅重试1次仍DEALING";
                            transfer.setErrorMsg(failReason);
                            log.info("[重试任务] out_biz_no={}, payee_type={}, retry={}/{}次DEALING, 判FAIL: {}",
                                    outBizNo, transfer.getPayeeType(), retryCount + 1, maxRetries + 1, failReason);
                        }
                        // The whole loaded entity is written back. This follows a null result, and
                        // syncTransferDetail does not update the row when it returns null.
                        transferMapper.updateById(transfer);
                        // FAIL 已保存后再通知下游系统
                        if ("FAIL".equals(transfer.getStatus())) {
                            try {
                                openapiService.notifyTransferResult(
                                        (orderNo != null && !orderNo.isEmpty()) ? orderNo : outBizNo,
                                        outBizNo,
                                        transfer.getTenantId());
                            } catch (Exception ignored) {}
                        }
                        processed++;
                    }
                } catch (Exception e) {
                    log.warn("[重试任务] trans.order.query 异常: out_biz_no={}, err={}", outBizNo, e.getMessage());
                }
            }
            log.info("[重试任务] ====== 执行完成 ====== 处理 {} 条，扫描 {} 条", processed, scanned);
        } catch (Exception e) {
            log.error("[重试任务] 执行异常", e);
        } finally {
            // Releases with the value lock returned, so the release is tied to the lock taken in
            // this run.
            redisLockUtil.unlock(RETRY_LOCK_KEY, lockValue);
        }
    }

    /**
     * 全量同步 DEALING 状态的转账记录。
     */
    @Transactional
    public Map<String, Object> transferSyncAllService() {
        // Loads every DEALING row, whatever its retry_count or next_retry_at, ordered by id. This
        // path changes no retry fields and sends no downstream notification.
        List<TransferEntity> allTransfers = transferMapper.selectList(
                new LambdaQueryWrapper<TransferEntity>()
                        .eq(TransferEntity::getStatus, "DEALING")
                        .orderByAsc(PaymentBaseEntity::getId));

        int synced = 0;
        int errors = 0;
        List<Map<String, Object>> details = new ArrayList<>();

        for (TransferEntity transfer : allTransfers) {
            String outBizNo = transfer.getOutBizNo();
            String eid = transfer.getEnterpriseId();
            String orderNo = transfer.getOrderNo() != null ? transfer.getOrderNo() : "";
            // Rows without out_biz_no or enterprise id are skipped and left out of the details,
            // though total still counts them.
            if (outBizNo == null || eid == null) continue;
            try {
                // Per-row errors are counted and recorded instead of ending the loop. Because they
                // are caught here, status updates already saved for earlier rows stay in this one
                // transaction and commit with it.
                String newStatus = syncTransferDetail(outBizNo, eid, orderNo);
                if (newStatus != null) {
                    synced++;
                    // old_status always reads DEALING here, since the list was filtered on that
                    // status and this entity is not the one syncTransferDetail updates.
                    details.add(Map.of("out_biz_no", outBizNo, "old_status", transfer.getStatus(), "new_status", newStatus));
                } else {
                    details.add(Map.of("out_biz_no", outBizNo, "status", transfer.getStatus(), "action", "no_change"));
                }
            } catch (Exception e) {
                errors++;
                details.add(Map.of("out_biz_no", outBizNo, "status", transfer.getStatus(), "error", e.getMessage()));
                log.warn("全量同步 - 查询失败: out_biz_no={}, err={}", outBizNo, e.getMessage());
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", allTransfers.size());
        result.put("synced", synced);
        result.put("errors", errors);
        result.put("details", details);
        return result;
    }

    /**
     * 调用 trans.order.query 接口查询转账真实状态。
     * SDK 通过反射安全调用（兼容旧版 SDK 不含此 API 的情况）。
     */
    private String syncTransferDetail(String outBizNo, String enterpriseId, String orderNo) {
        try {
            // All three SDK types are loaded by name. If any is absent, ClassNotFoundException
            // leads to null, the same result callers treat as still DEALING.
            Class<?> modelClass = Class.forName("com.alipay.api.domain.AlipayCommerceEcTransOrderQueryModel");
            Class<?> requestClass = Class.forName("com.alipay.api.request.AlipayCommerceEcTransOrderQueryRequest");
            Class<?> responseClass = Class.forName("com.alipay.api.response.AlipayCommerceEcTransOrderQueryResponse");

            Object model = modelClass.getDeclaredConstructor().newInstance();
            modelClass.getMethod("setEnterpriseId", String.class).invoke(model, enterpriseId);
            // outBizNo and orderNo are sent only when non-empty; callers pass an empty string when
            // the order number is missing.
            if (outBizNo != null && !outBizNo.isEmpty()) {
                modelClass.getMethod("setOutBizNo", String.class).invoke(model, outBizNo);
            }
            if (orderNo != null && !orderNo.isEmpty()) {
                modelClass.getMethod("setOrderNo", String.class).invoke(model, orderNo);
            }

            Object request = requestClass.getDeclaredConstructor().newInstance();
            requestClass.getMethod("setBizModel", com.alipay.api.AlipayObject.class).invoke(request, model);

            // The reflectively built request is cast so the regular client execute method accepts
            // it.
            Object response = alipayClientFactory.getClient(enterpriseId).execute((AlipayRequest<?>) request);
            if (response == null) return null;

            boolean isSuccess = (boolean) responseClass.getMethod("isSuccess").invoke(response);
            if (!isSuccess) {
                String subCode = (String) responseClass.getMethod("getSubCode").invoke(response);
                // ORDER_NOT_EXIST counts as not yet final and returns null. In the retry job a
                // BANK_CARD row then keeps rescheduling, while other payee types are failed.
                if ("ORDER_NOT_EXIST".equals(subCode)) {
                    return null;
                }
                log.warn("trans.order.query 失败: out_biz_no={}, sub_code={}", outBizNo, subCode);
                // Any other unsuccessful response throws 500, which callers log or count as an
                // error rather than treating it as still DEALING.
                throw new BusinessException(500, "转账反查失败: " + subCode);
            }

            String alipayStatus = (String) responseClass.getMethod("getStatus").invoke(response);
            // 反查无状态或仍为 DEALING 表示尚未完成，无需更新本地记录
            if (alipayStatus == null || "DEALING".equals(alipayStatus)) {
                return null;
            }

            // The row is reloaded by out_biz_no so this update works on current data. If no row
            // exists, the status is returned without saving anything.
            TransferEntity transfer = transferMapper.selectOne(
                    new LambdaQueryWrapper<TransferEntity>().eq(TransferEntity::getOutBizNo, outBizNo));
            if (transfer == null) return alipayStatus;

            transfer.setStatus(alipayStatus);

            // Order number, fund order id and amount are copied only when the response offers the
            // getter and a non-null value. Each is tried on its own, so a missing getter skips
            // that field alone.
            try {
                Object apiOrderNo = responseClass.getMethod("getOrderNo").invoke(response);
                if (apiOrderNo != null) transfer.setOrderNo((String) apiOrderNo);
            } catch (Exception ignored) {}

            try {
                Object apiFundOrderId = responseClass.getMethod("getPayFundOrderId").invoke(response);
                if (apiFundOrderId != null) transfer.setFundOrderId((String) apiFundOrderId);
            } catch (Exception ignored) {}

            try {
                Object apiAmount = responseClass.getMethod("getAmount").invoke(response);
                if (apiAmount != null) {
                    // The amount goes through toString, so any numeric or string type the SDK
                    // returns becomes a BigDecimal.
                    transfer.setAmount(new BigDecimal(apiAmount.toString()));
                }
            } catch (Exception ignored) {}

            // FAIL 状态时提取错误信息
            if ("FAIL".equals(alipayStatus)) {
                try {
                    Object subMsg = responseClass.getMethod("getSubMsg").invoke(response);
                    // sub_msg is preferred and msg is the fallback. The text goes into remark,
                    // replacing the remark given when the transfer was made.
                    if (subMsg == null)
                        subMsg = responseClass.getMethod("getMsg").invoke(response);
                    if (subMsg != null) transfer.setRemark((String) subMsg);
                } catch (Exception ignored) {}
            }

            transferMapper.updateById(transfer);
            log.info("转账同步(trans.order.query): out_biz_no={}, status={}", outBizNo, alipayStatus);
            return alipayStatus;
        } catch (ClassNotFoundException e) {
            log.warn("SDK 不支持 trans.order.query");
            return null;
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            // 反查失败不是“仍为 DEALING”：抛出，由调用方记为异常，不据此判定失败
            log.warn("trans.order.query 异常: out_biz_no={}, err={}", outBizNo, e.getMessage());
            throw new BusinessException(500, "转账反查异常: " + e.getMessage());
        }
    }

    /**
     * 对象转 JSON 字符串
     *
     * @param obj 待序列化的对象
     * @return JSON 字符串
     */
    private String toJson(Object obj) {
        try {
            // Any serialization error yields "{}", so a map that cannot be written is stored as an
            // empty JSON object instead of failing the transfer.
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            return "{}";
        }
    }

}
