/*
 * Serves enterprise account, transfer and consumption records. It offers list and paged queries
 * over local tables through MyBatis-Plus mappers, amount statistics, an Excel export of transfers,
 * and status updates. Consume details and electronic receipts come from Alipay, through a client
 * the factory resolves per enterprise. Receipt file ids are cached in Redis, so downloadReceipt,
 * which applies for a receipt and then queries it, reuses one file id per enterprise and order. In
 * the list, transfer-stat and export methods, a null or blank filter adds no condition, and time
 * strings are parsed as UTC+8 wall-clock times. Tenant transfers are only mapped into a DTO here
 * and handed to AlipayTransferService.
 */
package com.payment.platform.module.payment.account.service;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcConsumeDetailQueryModel;
import com.alipay.api.domain.AlipayCommerceEcTransReceiptApplyModel;
import com.alipay.api.domain.AlipayCommerceEcTransReceiptQueryModel;
import com.alipay.api.domain.EcConsumeInfo;
import com.alipay.api.request.AlipayCommerceEcConsumeDetailQueryRequest;
import com.alipay.api.request.AlipayCommerceEcTransReceiptApplyRequest;
import com.alipay.api.request.AlipayCommerceEcTransReceiptQueryRequest;
import com.alipay.api.response.AlipayCommerceEcConsumeDetailQueryResponse;
import com.alipay.api.response.AlipayCommerceEcTransReceiptApplyResponse;
import com.alipay.api.response.AlipayCommerceEcTransReceiptQueryResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.PaymentBaseEntity;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.common.base.PaymentTenantBaseEntity;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.account.dto.AccountVO;
import com.payment.platform.module.payment.account.dto.ConsumeVO;
import com.payment.platform.module.payment.account.dto.TransferCreateDTO;
import com.payment.platform.module.payment.account.dto.TransferVO;
import com.payment.platform.module.payment.account.entity.AccountEntity;
import com.payment.platform.module.payment.account.entity.DepositEntity;
import com.payment.platform.module.payment.account.entity.TransferEntity;
import com.payment.platform.module.payment.account.entity.WithdrawEntity;
import com.payment.platform.module.payment.account.mapper.AccountMapper;
import com.payment.platform.module.payment.account.mapper.DepositMapper;
import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.account.mapper.WithdrawMapper;
import com.payment.platform.module.payment.notification.entity.PayBillEntity;
import com.payment.platform.module.payment.notification.mapper.PayBillMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no mutable fields of its own; state lives in the database tables behind the mappers and in
 * Redis, where receipt file ids are cached.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AccountService {

    private final AccountMapper accountMapper;
    private final TransferMapper transferMapper;
    private final DepositMapper depositMapper;
    private final WithdrawMapper withdrawMapper;
    /**
     * Resolves an Alipay client from an enterprise id; consumeDetail, receiptApply and
     * queryReceipt each pass their enterpriseId argument straight through.
     */
    private final AlipayClientFactory alipayClientFactory;
    /**
     * Used only by receiptApply, under keys shaped receipt:{enterpriseId}:{orderNo}, with values
     * cast back to String on read.
     */
    private final RedisTemplate<String, Object> redisTemplate;
    private final PayBillMapper payBillMapper;
    /**
     * Receives the DTO built by tenantTransfer, whose result map it returns unchanged.
     */
    private final AlipayTransferService alipayTransferService;

    // ============ 账户管理 ============

    public List<AccountVO> queryAccounts(String enterpriseId) {
        // Unlike the list methods, the enterprise id is always applied as an equality condition,
        // even when null; every matching row is mapped through accountVO with no paging.
        return accountMapper.selectList(new LambdaQueryWrapper<AccountEntity>()
                        .eq(AccountEntity::getEnterpriseId, enterpriseId))
                .stream().map(this::accountVO).toList();
    }

    // ============ 统计 ============

    public Map<String, String> statTransferAmount(Long tenantId, String enterpriseId, String payeeType) {
        // Transfer totals come from the local transfer table via doStatAmount, which counts
        // SUCCESS records only.
        return doStatAmount(tenantId, enterpriseId, payeeType);
    }

    public Map<String, String> statConsumeAmount(Long tenantId, String enterpriseId, String payeeType) {
        // The three sums come from the mapper query; any key missing from its result map reads as
        // zero, so the returned map always holds three plain decimal strings.
        Map<String, BigDecimal> amounts = payBillMapper.statConsumeAmount(tenantId, enterpriseId, payeeType);
        return Map.of(
                "amount_of_today", amounts.getOrDefault("amount_of_today", BigDecimal.ZERO).toPlainString(),
                "amount_of_7days", amounts.getOrDefault("amount_of_7days", BigDecimal.ZERO).toPlainString(),
                "amount_of_all", amounts.getOrDefault("amount_of_all", BigDecimal.ZERO).toPlainString());
    }

    /**
     * Adds transfer and consumption figures key by key. For example, a transfer total today of
     * 12.50 and consumption today of 3 give amount_of_today 15.50; both inputs are toPlainString
     * output, so add can parse them.
     */
    public Map<String, String> statSummaryAmount(Long tenantId, String enterpriseId, String payeeType) {
        Map<String, String> transfer = statTransferAmount(tenantId, enterpriseId, payeeType);
        Map<String, String> consume = statConsumeAmount(tenantId, enterpriseId, payeeType);
        return Map.of(
                "amount_of_today", add(transfer.get("amount_of_today"), consume.get("amount_of_today")),
                "amount_of_7days", add(transfer.get("amount_of_7days"), consume.get("amount_of_7days")),
                "amount_of_all", add(transfer.get("amount_of_all"), consume.get("amount_of_all")));
    }

    /**
     * BigDecimal addition keeps the larger scale, so "12.50" plus "3" returns "15.50", and
     * toPlainString keeps the result out of exponent notation.
     */
    private String add(String a, String b) {
        return new BigDecimal(a).add(new BigDecimal(b)).toPlainString();
    }

    /**
     * Builds one SUCCESS-status wrapper with optional tenant, enterprise and payee-type equality
     * filters, then hands it to the mapper's statAmounts with two time boundaries; the three sums
     * come back by key.
     */
    private Map<String, String> doStatAmount(Long tenantId, String enterpriseId, String payeeType) {
        // 按 UTC+8 取今天的日期与零点
        OffsetDateTime today = LocalDate.now(ZoneOffset.ofHours(8)).atStartOfDay(ZoneOffset.ofHours(8)).toOffsetDateTime();
        // Both boundaries are midnights at +08:00: if the local date at UTC+8 is day D, today is D
        // 00:00 and weekAgo is D-7 00:00.
        OffsetDateTime weekAgo = today.minusDays(7);
        LambdaQueryWrapper<TransferEntity> base = new LambdaQueryWrapper<TransferEntity>()
                .eq(TransferEntity::getStatus, "SUCCESS");
        if (tenantId != null) base.eq(PaymentTenantBaseEntity::getTenantId, tenantId);
        // Blank strings are treated like null, so an empty enterprise or payee-type parameter
        // widens the statistics instead of matching empty columns.
        if (enterpriseId != null && !enterpriseId.isBlank()) base.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
        if (payeeType != null && !payeeType.isBlank()) base.eq(TransferEntity::getPayeeType, payeeType);
        Map<String, BigDecimal> result = transferMapper.statAmounts(today, weekAgo, base);
        // Missing keys default to zero, so an empty result yields "0" for each of the three
        // figures.
        return Map.of(
                "amount_of_today", result.getOrDefault("amount_of_today", BigDecimal.ZERO).toPlainString(),
                "amount_of_7days", result.getOrDefault("amount_of_7days", BigDecimal.ZERO).toPlainString(),
                "amount_of_all", result.getOrDefault("amount_of_all", BigDecimal.ZERO).toPlainString());
    }

    // ============ 转账列表 ============

    public PageResult<TransferVO> transferList(int pageNo, int pageSize, String outBizNo, String status,
                                                Long tenantId, String enterpriseId) {
        // Newest rows come first by id. Conditions are appended only for the filters that were
        // given, so with every filter empty the page spans all transfers.
        LambdaQueryWrapper<TransferEntity> w = new LambdaQueryWrapper<TransferEntity>()
                .orderByDesc(PaymentBaseEntity::getId);
        if (outBizNo != null && !outBizNo.isBlank()) w.eq(TransferEntity::getOutBizNo, outBizNo);
        if (status != null && !status.isBlank()) w.eq(TransferEntity::getStatus, status);
        if (tenantId != null) w.eq(PaymentTenantBaseEntity::getTenantId, tenantId);
        if (enterpriseId != null && !enterpriseId.isBlank()) w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);

        // MyBatis-Plus page numbers start at 1. PageResult is built from the requested pageNo and
        // pageSize rather than from the Page object, with the total counted under the same
        // conditions.
        Page<TransferEntity> p = new Page<>(pageNo, pageSize);
        Page<TransferEntity> r = transferMapper.selectPage(p, w);
        // Each record goes through transferVO, which calls desensitizePayeeInfo on the view object
        // before it is returned.
        List<TransferVO> items = r.getRecords().stream().map(this::transferVO).toList();
        return PageResult.of(pageNo, pageSize, r.getTotal(), items);
    }

    // ============ 消费列表 ============

    public PageResult<ConsumeVO> consumeList(int pageNo, int pageSize, Long tenantId, String enterpriseId,
                                              String employeeId, String consumeType, String status,
                                              String startTime, String endTime) {
        LambdaQueryWrapper<PayBillEntity> w = new LambdaQueryWrapper<PayBillEntity>()
                .orderByDesc(PaymentBaseEntity::getId);
        if (tenantId != null) w.eq(PaymentTenantBaseEntity::getTenantId, tenantId);
        if (enterpriseId != null && !enterpriseId.isBlank()) w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
        if (employeeId != null && !employeeId.isBlank()) w.eq(PayBillEntity::getEmployeeId, employeeId);
        if (consumeType != null && !consumeType.isBlank()) w.eq(PayBillEntity::getConsumeType, consumeType);
        if (status != null && !status.isBlank()) w.eq(PayBillEntity::getStatus, status);
        // Both bounds on the business creation time are inclusive. A date-only end covers that
        // whole day through parseEndTime, and an unparseable start falls back to 30 days before
        // now instead of failing.
        if (startTime != null && !startTime.isBlank()) w.ge(PayBillEntity::getGmtBizCreate, parseDateTime(startTime));
        if (endTime != null && !endTime.isBlank()) w.le(PayBillEntity::getGmtBizCreate, parseEndTime(endTime));

        Page<PayBillEntity> p = new Page<>(pageNo, pageSize);
        Page<PayBillEntity> r = payBillMapper.selectPage(p, w);
        List<ConsumeVO> items = r.getRecords().stream().map(this::consumeVO).toList();
        return PageResult.of(pageNo, pageSize, r.getTotal(), items);
    }

    /**
     * Looks up by merchant order number and returns null rather than throwing when no row matches,
     * so callers must handle an absent record.
     */
    public TransferVO transferDetail(String outBizNo) {
        TransferEntity t = transferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>().eq(TransferEntity::getOutBizNo, outBizNo));
        return t == null ? null : transferVO(t);
    }

    // ============ 账单详情 ============

    public Map<String, Object> consumeDetail(String payNo, String enterpriseId, String antShopId, String[] queryOptions) {
        try {
            AlipayCommerceEcConsumeDetailQueryModel model = new AlipayCommerceEcConsumeDetailQueryModel();
            model.setPayNo(payNo);
            // Optional arguments are set only when non-null, and queryOptions only when non-empty,
            // so omitted values stay unset on the SDK model.
            if (enterpriseId != null) {
                model.setEnterpriseId(enterpriseId);
            }
            if (antShopId != null) {
                model.setAntShopId(antShopId);
            }
            if (queryOptions != null && queryOptions.length > 0) {
                model.setQueryOptions(List.of(queryOptions));
            }

            AlipayCommerceEcConsumeDetailQueryRequest request = new AlipayCommerceEcConsumeDetailQueryRequest();
            request.setBizModel(model);

            // The client is chosen by enterpriseId, the same value that is optionally put on the
            // model.
            AlipayCommerceEcConsumeDetailQueryResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            // Three failure paths raise BusinessException 400: no response; an unsuccessful
            // response, which uses subMsg when present and msg otherwise; and a success that
            // carries no consume info.
            if (response == null) {
                throw new BusinessException(400, "账单详情查询失败: 无响应");
            }
            if (!response.isSuccess()) {
                log.error("支付宝账单详情查询失败: code={}, msg={}, subMsg={}",
                        response.getCode(), response.getMsg(), response.getSubMsg());
                throw new BusinessException(400, "账单详情查询失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            EcConsumeInfo info = response.getConsumeInfo();
            if (info == null) {
                throw new BusinessException(400, "账单详情查询失败: 无账单信息");
            }

            // 将 SDK 返回的 EcConsumeInfo 转为 Map
            Map<String, Object> result = new LinkedHashMap<>();
            // Keys are snake_case forms of the response fields, and LinkedHashMap keeps this
            // insertion order when iterated. The last two entries come from the response itself,
            // not from EcConsumeInfo.
            result.put("account_id", info.getAccountId());
            result.put("pay_no", info.getPayNo());
            result.put("consume_type", info.getConsumeType());
            result.put("gmt_biz_create", info.getGmtBizCreate());
            result.put("consume_biz_type", info.getConsumeBizType());
            result.put("consume_amount", info.getConsumeAmount());
            result.put("order_complete_label", info.getOrderCompleteLabel());
            result.put("refund_status", info.getRefundStatus());
            result.put("refund_amount", info.getRefundAmount());
            result.put("peer_payer_card_no", info.getPeerPayerCardNo());
            result.put("user_id", info.getUserId());
            result.put("open_id", info.getOpenId());
            result.put("enterprise_id", info.getEnterpriseId());
            result.put("employee_id", info.getEmployeeId());
            result.put("merchant_name", info.getMerchantName());
            result.put("expense_scene_code", info.getExpenseSceneCode());
            result.put("expense_type_sub_category", info.getExpenseTypeSubCategory());
            result.put("consume_title", info.getConsumeTitle());
            result.put("gmt_receive_pay", info.getGmtReceivePay());
            result.put("peer_pay_amount", info.getPeerPayAmount());
            result.put("benefit_amount", info.getBenefitAmount());
            result.put("ext_infos", info.getExtInfos());
            result.put("payer_logon_id", info.getPayerLogonId());
            result.put("order_complete_time", info.getOrderCompleteTime());
            result.put("related_order_info", response.getRelatedOrderInfo());
            result.put("related_voucher_list", response.getRelatedVoucherList());

            return result;
        } catch (AlipayApiException e) {
            log.error("支付宝账单详情查询异常", e);
            throw new BusinessException(400, "支付宝账单详情查询异常: " + e.getMessage());
        }
    }

    // ============ 转账记录导出 ============

    public byte[] transferExport(String startTime, String endTime, String enterpriseId) {
        try {
            // Empty bounds default to 30 days ago and to now, so an export with no range covers
            // the last 30 days.
            OffsetDateTime start = parseDateTime(startTime);
            OffsetDateTime end = parseEndTime(endTime);

            LambdaQueryWrapper<TransferEntity> w = new LambdaQueryWrapper<>();
            // Both bounds are inclusive. A date-only end such as "2024-05-01" covers that whole day.
            w.ge(PaymentBaseEntity::getCreatedTime, start)
                    .le(PaymentBaseEntity::getCreatedTime, end);
            if (enterpriseId != null && !enterpriseId.isBlank()) {
                w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
            }
            w.orderByDesc(PaymentBaseEntity::getId);

            List<TransferEntity> records = transferMapper.selectList(w);

            // Known status and payee-type codes get Chinese labels; an unknown code is written as
            // the raw code.
            Map<String, String> statusMap = Map.of(
                    "DEALING", "处理中", "SUCCESS", "成功", "FAIL", "失败", "REFUND", "退票");
            Map<String, String> payeeTypeMap = Map.of(
                    "ALIPAY_ACCOUNT", "支付宝账户", "BANK_CARD", "银行卡");

            // One ObjectMapper is created per export and reused for every row's payeeInfo JSON.
            ObjectMapper om = new ObjectMapper();
            List<Map<String, Object>> listData = new ArrayList<>();
            // seq numbers rows from 1 in the id-descending order of the query, so row 1 is the
            // newest transfer in the range.
            int seq = 1;
            for (TransferEntity r : records) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("序号", seq++);
                row.put("订单号", r.getOrderNo() != null ? r.getOrderNo() : "");
                row.put("商户订单号", r.getOutBizNo() != null ? r.getOutBizNo() : "");
                // toPlainString keeps a value like 1E+2 out of the sheet, writing 100 instead; a
                // null amount is written as "0".
                row.put("金额(元)", r.getAmount() != null ? r.getAmount().toPlainString() : "0");
                row.put("状态", statusMap.getOrDefault(r.getStatus(), r.getStatus() != null ? r.getStatus() : ""));
                row.put("转账标题", r.getOrderTitle() != null ? r.getOrderTitle() : "");
                // createdTime is written through toString, which gives ISO-8601 text including its
                // offset.
                row.put("创建时间", r.getCreatedTime() != null ? r.getCreatedTime().toString() : "");

                // 从 payeeInfo JSON 中提取 name 和 identity_type
                String name = "";
                String identityType = "";
                // JSON that fails to parse is ignored and leaves both payee cells empty, so one
                // bad row does not abort the export.
                if (r.getPayeeInfo() != null && !r.getPayeeInfo().isBlank()) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> payeeInfo = om.readValue(r.getPayeeInfo(), Map.class);
                        // String.valueOf turns a JSON null identity_type into the text "null", because
                        // getOrDefault only covers absent keys.
                        name = java.util.Objects.toString(payeeInfo.get("name"), "");
                        identityType = String.valueOf(payeeInfo.getOrDefault("identity_type", ""));
                    } catch (Exception ignored) {}
                }
                row.put("收款方姓名", name);
                // An unrecognized identity_type is written as it is, and an absent one gives an
                // empty cell.
                row.put("收款方类型", payeeTypeMap.getOrDefault(identityType, identityType));

                listData.add(row);
            }

            // 字段映射
            Map<String, String> mappingDict = new LinkedHashMap<>();
            // Keys match the row keys one for one, each mapped to identical header text. The
            // LinkedHashMap keeps this order, which places the payee columns before status, unlike
            // the row maps.
            mappingDict.put("序号", "序号");
            mappingDict.put("订单号", "订单号");
            mappingDict.put("商户订单号", "商户订单号");
            mappingDict.put("金额(元)", "金额(元)");
            mappingDict.put("收款方姓名", "收款方姓名");
            mappingDict.put("收款方类型", "收款方类型");
            mappingDict.put("状态", "状态");
            mappingDict.put("转账标题", "转账标题");
            mappingDict.put("创建时间", "创建时间");

            log.info("导出转账记录报表: {} -> {}, {} 条", startTime, endTime, listData.size());
            // ExcelUtil turns the row maps and this mapping into the returned byte array.
            return ExcelUtil.exportToExcel(listData, mappingDict);
        } catch (Exception e) {
            log.error("导出转账记录失败", e);
            throw new RuntimeException("导出转账记录失败: " + e.getMessage());
        }
    }

    // ============ 时间解析 ============

    private OffsetDateTime parseDateTime(String dt) {
        // Null or blank input yields 30 days before now, at the system offset, rather than an
        // error.
        if (dt == null || dt.isBlank()) return OffsetDateTime.now().minusDays(30);
        // 支持 "yyyy-MM-dd HH:mm:ss" 和 "yyyy-MM-dd" 格式
        if (dt.length() == 10) dt = dt + " 00:00:00";
        // A 10-character value is taken as date-only and padded to midnight. Anything else that
        // does not match yyyy-MM-dd HH:mm:ss, such as text with an ISO T separator, is caught and
        // falls back to 30 days ago.
        try {
            return LocalDateTime.parse(dt,
                    java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atOffset(ZoneOffset.ofHours(8));
        } catch (Exception e) {
            return OffsetDateTime.now().minusDays(30);
        }
    }

    /** 结束时间：只有日期（yyyy-MM-dd）时包含当天全天；为空时到当前时刻 */
    private OffsetDateTime parseEndTime(String dt) {
        // Blank means now. A date-only value is padded to midnight by parseDateTime, moved one day
        // forward, then back 1000 ns. So yyyy-MM-dd ends at 23:59:59.999999 +08:00, which keeps
        // le() inclusive of the whole day without reaching the next midnight.
        if (dt == null || dt.isBlank()) return OffsetDateTime.now();
        return dt.length() == 10 ? parseDateTime(dt).plusDays(1).minusNanos(1000) : parseDateTime(dt);
    }

    // ============ 申请电子回单（含 file_id 缓存） ============

    /**
     * 申请电子回单
     * file_id 缓存策略：避免重复申请同一笔交易的回单，缓存有效期 2 天
     *
     * @return 包含 file_id 的 Map
     */
    public Map<String, String> receiptApply(Map<String, Object> body) {
        // Both values must be strings; any other type fails the cast with ClassCastException
        // before the null check.
        String enterpriseId = (String) body.get("enterprise_id");
        String orderNo = (String) body.get("order_no");
        if (enterpriseId == null || orderNo == null) {
            throw new BusinessException(400, "enterprise_id 和 order_no 不能为空");
        }

        // 优先使用缓存的 file_id
        String cacheKey = "receipt:" + enterpriseId + ":" + orderNo;
        // A cache hit returns without calling Alipay, so for up to 172800 seconds (48 × 3600)
        // repeated applies for the same enterprise and order share one file id.
        String cachedFileId = (String) redisTemplate.opsForValue().get(cacheKey);
        if (cachedFileId != null) {
            log.info("使用缓存的 file_id: {}", cachedFileId);
            return Map.of("file_id", cachedFileId);
        }

        // 调用支付宝 API
        try {
            AlipayCommerceEcTransReceiptApplyModel model = new AlipayCommerceEcTransReceiptApplyModel();
            model.setEnterpriseId(enterpriseId);
            model.setOrderNo(orderNo);

            AlipayCommerceEcTransReceiptApplyRequest request = new AlipayCommerceEcTransReceiptApplyRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransReceiptApplyResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (response == null) {
                throw new BusinessException(400, "申请回单失败: 无响应");
            }
            if (!response.isSuccess()) {
                // A failed apply removes any entry under this key, whereas a null response throws
                // before the cache is touched.
                redisTemplate.delete(cacheKey);
                throw new BusinessException(400, "申请回单失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            String fileId = response.getFileId();
            // A null file id is not cached, so the next call tries Alipay again. The caller gets
            // an empty string, which downloadReceipt rejects.
            if (fileId != null) {
                // 缓存 file_id，有效期 2 天
                redisTemplate.opsForValue().set(cacheKey, fileId, 172800L, TimeUnit.SECONDS);
            }
            log.info("申请回单成功: order_no={}, file_id={}", orderNo, fileId);
            return Map.of("file_id", fileId != null ? fileId : "");
        } catch (AlipayApiException e) {
            // Only SDK exceptions are converted here; the BusinessExceptions above propagate
            // unchanged.
            throw new BusinessException(400, "支付宝申请回单异常: " + e.getMessage());
        }
    }

    // ============ 查询下载回单 ============

    /**
     * 根据 file_id 查询回单下载地址
     */
    public Map<String, Object> queryReceipt(String enterpriseId, String fileId) {
        try {
            // Nothing is cached here, unlike receiptApply: each call asks Alipay for the current
            // status and download URL.
            AlipayCommerceEcTransReceiptQueryModel model = new AlipayCommerceEcTransReceiptQueryModel();
            model.setEnterpriseId(enterpriseId);
            model.setFileId(fileId);

            AlipayCommerceEcTransReceiptQueryRequest request = new AlipayCommerceEcTransReceiptQueryRequest();
            request.setBizModel(model);

            AlipayCommerceEcTransReceiptQueryResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);

            if (response == null) {
                throw new BusinessException(400, "查询回单失败: 无响应");
            }
            if (!response.isSuccess()) {
                throw new BusinessException(400, "查询回单失败: " +
                        (response.getSubMsg() != null ? response.getSubMsg() : response.getMsg()));
            }

            // status, download_url and error_message are copied as returned and may be null;
            // file_id echoes the argument.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("file_id", fileId);
            result.put("status", response.getStatus());
            result.put("download_url", response.getDownloadUrl());
            result.put("error_message", response.getErrorMessage());
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "支付宝查询回单异常: " + e.getMessage());
        }
    }

    /**
     * 下载回单（先申请获取 file_id 再查询下载地址）
     */
    public Map<String, Object> downloadReceipt(String enterpriseId, String orderNo) {
        // Goes through receiptApply so the Redis cache applies, then queries with the file id it
        // obtained. A blank file id stops the flow before any query.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("enterprise_id", enterpriseId);
        body.put("order_no", orderNo);
        Map<String, String> applyResult = receiptApply(body);
        String fileId = applyResult.get("file_id");
        if (fileId == null || fileId.isBlank()) {
            throw new BusinessException(400, "申请回单失败: 未获取到 file_id");
        }
        return queryReceipt(enterpriseId, fileId);
    }

    /**
     * 根据 orderNo 从本地转账记录中获取 enterpriseId，然后下载回单
     */
    public Map<String, Object> downloadReceiptByOrderNo(String orderNo) {
        // Resolves the enterprise from the local transfer table by orderNo, not outBizNo, and
        // fails when the row or its enterprise id is missing, then runs the apply-and-query flow.
        TransferEntity transfer = transferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>()
                        .eq(TransferEntity::getOrderNo, orderNo));
        if (transfer == null || transfer.getEnterpriseId() == null) {
            throw new BusinessException(400,
                    "未找到对应转账记录，无法获取 enterprise_id");
        }
        return downloadReceipt(transfer.getEnterpriseId(), orderNo);
    }

    // ============ VO 转换 ============

    private AccountVO accountVO(AccountEntity a) {
        // Straight field copy with no masking or derived values.
        var vo = new AccountVO();
        vo.setId(a.getId());
        vo.setEnterpriseId(a.getEnterpriseId());
        vo.setAccountBookId(a.getAccountBookId());
        vo.setAccountName(a.getAccountName());
        vo.setAccountType(a.getAccountType());
        vo.setScene(a.getScene());
        vo.setSignStatus(a.getSignStatus());
        vo.setSignTime(a.getSignTime());
        vo.setRemark(a.getRemark());
        vo.setStatus(a.getStatus());
        vo.setCreatedTime(a.getCreatedTime());
        vo.setUpdatedTime(a.getUpdatedTime());
        return vo;
    }

    /**
     * Copies each field, then calls desensitizePayeeInfo on the view object. The call must stay
     * after setPayeeInfo for the copied value to be the one it processes.
     */
    private TransferVO transferVO(TransferEntity t) {
        var vo = new TransferVO();
        vo.setId(t.getId());
        vo.setEnterpriseId(t.getEnterpriseId());
        vo.setOutBizNo(t.getOutBizNo());
        vo.setAccountBookId(t.getAccountBookId());
        vo.setAmount(t.getAmount());
        vo.setOrderTitle(t.getOrderTitle());
        vo.setPayeeInfo(t.getPayeeInfo());
        vo.setPayeeType(t.getPayeeType());
        vo.setOrderNo(t.getOrderNo());
        vo.setFundOrderId(t.getFundOrderId());
        vo.setErrorCode(t.getErrorCode());
        vo.setErrorMsg(t.getErrorMsg());
        vo.setExtInfo(t.getExtInfo());
        vo.setRemark(t.getRemark());
        vo.setRetryCount(t.getRetryCount());
        vo.setNextRetryAt(t.getNextRetryAt());
        vo.setStatus(t.getStatus());
        vo.setCreatedTime(t.getCreatedTime());
        vo.setUpdatedTime(t.getUpdatedTime());
        vo.desensitizePayeeInfo();
        return vo;
    }

    /**
     * Plain field copy from the pay bill row; unlike transferVO, no masking step runs.
     */
    private ConsumeVO consumeVO(PayBillEntity e) {
        var vo = new ConsumeVO();
        vo.setId(e.getId());
        vo.setTenantId(e.getTenantId());
        vo.setEnterpriseId(e.getEnterpriseId());
        vo.setEmployeeId(e.getEmployeeId());
        vo.setPayNo(e.getPayNo());
        vo.setAccountId(e.getAccountId());
        vo.setConsumeType(e.getConsumeType());
        vo.setConsumeAmount(e.getConsumeAmount());
        vo.setGmtBizCreate(e.getGmtBizCreate());
        vo.setGmtRecievePay(e.getGmtRecievePay());
        vo.setPeerPayAmount(e.getPeerPayAmount());
        vo.setStatus(e.getStatus());
        vo.setExpenseSceneCode(e.getExpenseSceneCode());
        vo.setExpenseType(e.getExpenseType());
        vo.setCreatedTime(e.getCreatedTime());
        vo.setUpdatedTime(e.getUpdatedTime());
        return vo;
    }

    // ============ 状态更新 ============

    /** 根据商户单号查找转账记录并更新状态 */
    @Transactional
    public void updateTransferStatusByOrderNo(String orderNo, String status, String errorCode, String errorMsg) {
        // Runs in one transaction. A missing order only logs a warning and returns, so the caller
        // gets no signal that nothing changed. A null errorCode or errorMsg keeps the stored value
        // rather than clearing it.
        TransferEntity transfer = transferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>().eq(TransferEntity::getOrderNo, orderNo));
        if (transfer == null) {
            log.warn("转账记录不存在: order_no={}", orderNo);
            return;
        }
        transfer.setStatus(status);
        if (errorCode != null) transfer.setErrorCode(errorCode);
        if (errorMsg != null) transfer.setErrorMsg(errorMsg);
        // 重试次数置为 4 并清除下次重试时间
        transfer.setRetryCount(4);
        transfer.setNextRetryAt(null);
        transferMapper.updateById(transfer);
    }

    /** 根据外部流水号查找充值记录并更新状态 */
    @Transactional
    public void updateDepositStatusByOutBizNo(String outBizNo, String status) {
        // Follows the same lookup-then-update pattern as transfers, keyed by outBizNo; only the
        // status changes, and a missing record is logged and skipped.
        DepositEntity deposit = depositMapper.selectOne(
                new LambdaQueryWrapper<DepositEntity>().eq(DepositEntity::getOutBizNo, outBizNo));
        if (deposit == null) {
            log.warn("充值记录不存在: out_biz_no={}", outBizNo);
            return;
        }
        deposit.setStatus(status);
        depositMapper.updateById(deposit);
    }

    /** 根据外部流水号查找提现记录并更新状态 */
    @Transactional
    public void updateWithdrawStatusByOutBizNo(String outBizNo, String status) {
        // Mirrors the deposit update: lookup by outBizNo, status-only change, warning and return
        // when nothing matches.
        WithdrawEntity withdraw = withdrawMapper.selectOne(
                new LambdaQueryWrapper<WithdrawEntity>().eq(WithdrawEntity::getOutBizNo, outBizNo));
        if (withdraw == null) {
            log.warn("提现记录不存在: out_biz_no={}", outBizNo);
            return;
        }
        withdraw.setStatus(status);
        withdrawMapper.updateById(withdraw);
    }

    // ============ 第三方租户转账 ============

    /**
     * 第三方租户转账
     *
     * @param tenantId 租户ID
     * @param body     转账请求
     * @return 转账结果
     */
    public Map<String, Object> tenantTransfer(Long tenantId, Map<String, Object> body) {
        TransferCreateDTO dto = new TransferCreateDTO();
        dto.setTenantId(tenantId);
        dto.setEnterpriseId((String) body.get("enterprise_id"));
        dto.setAccountBookId((String) body.get("account_book_id"));
        // Required keys are read without defaults: a missing amount throws NullPointerException
        // from toString. Because the amount is parsed from its text, either a JSON number or a
        // numeric string is accepted.
        dto.setAmount(new BigDecimal(body.get("amount").toString()));
        dto.setOrderTitle((String) body.get("order_title"));
        // payee_info must be a Map, otherwise the cast throws ClassCastException; the types of its
        // entries are not checked.
        dto.setPayeeInfo((Map<String, Object>) body.get("payee_info"));
        dto.setPayeeType((String) body.getOrDefault("payee_type", null));
        dto.setRemark((String) body.getOrDefault("remark", null));
        dto.setEmployeeId((String) body.getOrDefault("employee_id", null));
        dto.setThirdBizNo((String) body.getOrDefault("third_biz_no", null));
        // Only priority has a real default, NORMAL; the other optional keys fall back to null, the
        // same as a plain get.
        dto.setPriority((String) body.getOrDefault("priority", "NORMAL"));

        // tenantId comes from the caller rather than the body, and the result map is whatever
        // AlipayTransferService returns.
        return alipayTransferService.transfer(dto);
    }

}
