/*
 * Manages per-tenant open-API configuration records and the mapping from third-party order numbers
 * to internal transfer numbers, and sends transfer result callbacks to merchants. The config
 * methods read and write through confMapper; the newest config by update time counts as the
 * tenant's active one. A transfer is found in two steps: the mapping table gives its out_biz_no,
 * which then looks up the row in the payment transfer table. Callbacks pick a return URL (the API
 * key's URL first, then the tenant config's) and then post a form with retries through
 * sendCallback.
 */
package com.payment.platform.module.payment.openapi.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.SnowflakeIdGenerator;
import com.payment.platform.module.payment.account.entity.TransferEntity;
import com.payment.platform.module.payment.account.mapper.TransferMapper;
import com.payment.platform.module.payment.apikey.entity.TenantApiKeyEntity;
import com.payment.platform.module.payment.apikey.mapper.TenantApiKeyMapper;
import com.payment.platform.module.payment.openapi.dto.OpenConfCreateDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfQueryDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfUpdateDTO;
import com.payment.platform.module.payment.openapi.dto.OpenConfVO;
import com.payment.platform.module.payment.openapi.dto.OpenTransferQueryDTO;
import com.payment.platform.module.payment.openapi.dto.OpenTransferVO;
import com.payment.platform.module.payment.openapi.entity.OpenConfEntity;
import com.payment.platform.module.payment.openapi.entity.OpenTransferEntity;
import com.payment.platform.module.payment.openapi.mapper.OpenConfMapper;
import com.payment.platform.module.payment.openapi.mapper.OpenTransferMapper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class OpenapiService {
    private static final Logger log = LoggerFactory.getLogger(OpenapiService.class);

    /**
     * Config rows, one or more per tenant; read by the config methods and by resolveReturnUrl.
     */
    private final OpenConfMapper confMapper;
    /**
     * Mapping rows that link a third-party order number to an internal out_biz_no. Keep this
     * separate from payTransferMapper, which holds the transfer rows themselves.
     */
    private final OpenTransferMapper transferMapper;
    /**
     * Payment transfer rows holding status, amount and payee data; looked up here by out_biz_no or
     * order_no.
     */
    private final TransferMapper payTransferMapper;
    private final TenantApiKeyMapper apiKeyMapper;
    private final RestTemplate restTemplate;

    /**
     * Retries after the first attempt, so sendCallback makes at most three attempts in total.
     */
    private static final int CALLBACK_MAX_RETRIES = 2;
    /**
     * Wait after a failed attempt, indexed by attempt number. Waits happen only while attempt <
     * CALLBACK_MAX_RETRIES, so this array needs at least that many entries.
     */
    private static final int[] CALLBACK_BACKOFF_SECONDS = {1, 2, 4};

    /**
     * Returns the tenant's most recently updated config, or null when it has none;
     * saveOrUpdateConf and resolveReturnUrl pick the same row.
     */
    public OpenConfVO getConfByTenant(Long tenantId) {
        LambdaQueryWrapper<OpenConfEntity> w = new LambdaQueryWrapper<>();
        w.eq(OpenConfEntity::getTenantId, tenantId);
        w.orderByDesc(OpenConfEntity::getUpdatedTime);
        w.last("LIMIT 1");
        OpenConfEntity entity = confMapper.selectOne(w);
        if (entity == null) return null;
        return BeanUtil.copyProperties(entity, OpenConfVO.class);
    }

    @Transactional
    public OpenConfVO saveOrUpdateConf(OpenConfCreateDTO dto, Long tenantId) {
        // 检查该租户是否已有配置（统一配置模式）
        LambdaQueryWrapper<OpenConfEntity> w = new LambdaQueryWrapper<>();
        w.eq(OpenConfEntity::getTenantId, tenantId);
        // 租户可能已通过创建接口建了多条配置：与 getConfByTenant 一致取最新一条
        w.orderByDesc(OpenConfEntity::getUpdatedTime).last("LIMIT 1");
        OpenConfEntity exist = confMapper.selectOne(w);
        if (exist != null) {
            // The "id" and "tenantId" names tell copyProperties to skip those fields, so a DTO can
            // never move the row to another key or tenant.
            BeanUtil.copyProperties(dto, exist, "id", "tenantId");
            if (dto.getDescription() != null) exist.setDescription(dto.getDescription());
            confMapper.updateById(exist);
            // Reads the row back so the result shows what the database stored after the update,
            // not just the in-memory entity.
            return BeanUtil.copyProperties(confMapper.selectById(exist.getId()), OpenConfVO.class);
        } else {
            // createConf is called on this same object, so it runs inside this method's
            // transaction.
            return createConf(dto, tenantId);
        }
    }

    public OpenConfVO getConfDetail(Long id) {
        OpenConfEntity entity = requireConf(id);
        return BeanUtil.copyProperties(entity, OpenConfVO.class);
    }

    /**
     * Paged list of configs across all tenants that match the optional filters, newest created
     * first; the total comes from the page query.
     */
    public PageResult<OpenConfVO> getConfPage(int pageNo, int pageSize, OpenConfQueryDTO query) {
        Page<OpenConfEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<OpenConfEntity> w = buildConfQuery(query);
        w.orderByDesc(OpenConfEntity::getCreatedTime);
        Page<OpenConfEntity> result = confMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, OpenConfVO.class)).collect(Collectors.toList()));
    }

    @Transactional
    public OpenConfVO createConf(OpenConfCreateDTO dto, Long tenantId) {
        OpenConfEntity entity = BeanUtil.copyProperties(dto, OpenConfEntity.class);
        entity.setTenantId(tenantId);
        if (dto.getDescription() != null) entity.setDescription(dto.getDescription());
        confMapper.insert(entity);
        // Reads the row back by the id that insert filled in, so the returned value matches the
        // stored row.
        return BeanUtil.copyProperties(confMapper.selectById(entity.getId()), OpenConfVO.class);
    }

    @Transactional
    public OpenConfVO updateConf(OpenConfUpdateDTO dto) {
        // A missing id gives a 404 before any field is copied.
        OpenConfEntity exist = requireConf(dto.getId());
        BeanUtil.copyProperties(dto, exist, "id", "tenantId");
        if (dto.getDescription() != null) exist.setDescription(dto.getDescription());
        confMapper.updateById(exist);
        return BeanUtil.copyProperties(confMapper.selectById(dto.getId()), OpenConfVO.class);
    }

    @Transactional
    public void deleteConf(Long id) {
        // Checking first turns a missing id into a 404 instead of a delete that silently removes
        // nothing.
        requireConf(id);
        confMapper.deleteById(id);
    }

    @Transactional
    public void saveTransferMapping(String thirdBizNo, String apiKey, Long tenantId,
                                    String enterpriseId, Map<String, Object> transferResult) {
        // Does nothing when either order number is missing, so callers can pass any transfer
        // result without checking it first. transferResult itself must not be null, and out_biz_no
        // must be a String or the cast fails.
        if (thirdBizNo == null) return;
        String outBizNo = (String) transferResult.get("out_biz_no");
        if (outBizNo == null) return;
        // 幂等保护：已存在则跳过
        OpenTransferEntity exist = transferMapper.selectOne(
                new LambdaQueryWrapper<OpenTransferEntity>()
                        .eq(OpenTransferEntity::getThirdBizNo, thirdBizNo));
        // The duplicate check matches thirdBizNo with no tenant filter, so a repeated call with
        // the same number keeps the first mapping and its tenant.
        if (exist != null) return;

        OpenTransferEntity e = new OpenTransferEntity();
        e.setTenantId(tenantId);
        e.setThirdBizNo(thirdBizNo);
        e.setOutBizNo(outBizNo);
        e.setEnterpriseId(enterpriseId);
        if (apiKey != null) e.setApiKey(apiKey);
        transferMapper.insert(e);
    }

    public boolean existsByThirdBizNo(String thirdBizNo) {
        // Counts across all tenants, the same scope as the duplicate check in saveTransferMapping.
        return transferMapper.selectCount(
                new LambdaQueryWrapper<OpenTransferEntity>()
                        .eq(OpenTransferEntity::getThirdBizNo, thirdBizNo)) > 0;
    }

    /**
     * 通过三方订单号查询转账详情
     */
    public Map<String, Object> getTransferByThirdBizNo(OpenTransferQueryDTO query, Long tenantId) {
        OpenTransferEntity e = transferMapper.selectOne(
                new LambdaQueryWrapper<OpenTransferEntity>()
                        .eq(OpenTransferEntity::getThirdBizNo, query.getThirdBizNo())
                        .eq(tenantId != null, OpenTransferEntity::getTenantId, tenantId));
        if (e == null) {
            throw new BusinessException(404, "三方订单号不存在");
        }
        // The mapping only holds out_biz_no; the status and amount come from the payment transfer
        // row. Either lookup missing gives its own 404 message.
        TransferEntity transfer = payTransferMapper.selectOne(
                new LambdaQueryWrapper<TransferEntity>()
                        .eq(TransferEntity::getOutBizNo, e.getOutBizNo()));
        if (transfer == null) {
            throw new BusinessException(404, "转账记录不存在");
        }
        // A LinkedHashMap keeps the keys in the order they are put, so the response lists fields
        // in this order. third_biz_no is the only value taken from the mapping row.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("out_biz_no", transfer.getOutBizNo());
        result.put("order_no", transfer.getOrderNo());
        result.put("status", transfer.getStatus());
        result.put("amount", transfer.getAmount());
        result.put("order_title", transfer.getOrderTitle());
        result.put("payee_info", transfer.getPayeeInfo());
        result.put("payee_type", transfer.getPayeeType());
        result.put("fund_order_id", transfer.getFundOrderId());
        result.put("remark", transfer.getRemark());
        result.put("error_code", transfer.getErrorCode());
        result.put("error_msg", transfer.getErrorMsg());
        result.put("third_biz_no", e.getThirdBizNo());
        result.put("enterprise_id", transfer.getEnterpriseId());
        result.put("account_book_id", transfer.getAccountBookId());
        result.put("created_time", transfer.getCreatedTime());
        result.put("updated_time", transfer.getUpdatedTime());
        return result;
    }

    /**
     * Paged mapping rows that match the exact-match filters, newest first; the list is not limited
     * to one tenant.
     */
    public PageResult<OpenTransferVO> getTransferPage(int pageNo, int pageSize, OpenTransferQueryDTO query) {
        Page<OpenTransferEntity> page = new Page<>(pageNo, pageSize);
        LambdaQueryWrapper<OpenTransferEntity> w = buildTransferQuery(query);
        w.orderByDesc(OpenTransferEntity::getCreatedTime);
        Page<OpenTransferEntity> result = transferMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, OpenTransferVO.class)).collect(Collectors.toList()));
    }

    private OpenConfEntity requireConf(Long id) {
        OpenConfEntity e = confMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "开放配置不存在");
        return e;
    }

    private LambdaQueryWrapper<OpenConfEntity> buildConfQuery(OpenConfQueryDTO q) {
        LambdaQueryWrapper<OpenConfEntity> w = new LambdaQueryWrapper<>();
        if (q == null) return w;
        // appId is matched as a substring (LIKE), while status must match exactly. Blank values
        // add no condition.
        if (StrUtil.isNotBlank(q.getAppId())) w.like(OpenConfEntity::getAppId, q.getAppId());
        if (StrUtil.isNotBlank(q.getStatus())) w.eq(OpenConfEntity::getStatus, q.getStatus());
        return w;
    }

    private LambdaQueryWrapper<OpenTransferEntity> buildTransferQuery(OpenTransferQueryDTO q) {
        LambdaQueryWrapper<OpenTransferEntity> w = new LambdaQueryWrapper<>();
        // A null query gives an empty wrapper, so the page covers every row.
        if (q == null) return w;
        if (StrUtil.isNotBlank(q.getThirdBizNo())) w.eq(OpenTransferEntity::getThirdBizNo, q.getThirdBizNo());
        if (StrUtil.isNotBlank(q.getOutBizNo())) w.eq(OpenTransferEntity::getOutBizNo, q.getOutBizNo());
        if (StrUtil.isNotBlank(q.getEnterpriseId())) w.eq(OpenTransferEntity::getEnterpriseId, q.getEnterpriseId());
        return w;
    }

    /**
     * 转账失败时发送失败通知
     */
    public void notifyTransferFailure(String thirdBizNo, Long tenantId, String apiKey,
                                      BigDecimal amount, String errorMessage) {
        String returnUrl = resolveReturnUrl(tenantId, apiKey);
        // A missing or blank URL only logs a warning; the failure notice is then dropped without
        // any error to the caller.
        if (returnUrl == null || returnUrl.isBlank()) {
            log.warn("转账失败通知: 未配置回调地址, third_biz_no={}", thirdBizNo);
            return;
        }
        // The id and timestamp are made once, so every retry in sendCallback sends the same
        // notify_id and the merchant can spot duplicates.
        String notifyId = "n" + SnowflakeIdGenerator.nextIdStr();
        long timestamp = System.currentTimeMillis();
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("status", "FAIL");
        content.put("third_biz_no", thirdBizNo);
        // toPlainString avoids exponent form: an amount stored as 1E+2 is sent as "100", not
        // "1E+2".
        content.put("amount", amount != null ? amount.toPlainString() : null);
        content.put("error_msg", errorMessage);
        sendCallback(returnUrl, notifyId, timestamp, content, "转账失败通知");
    }

    /**
     * 发送转账结果回调，异常只记录日志
     * @param orderNo 支付平台订单号（无 out_biz_no 时按它查找）
     * @param outBizNo 内部转账业务号（优先按它查找，没有 order_no 的转账也能回调）
     * @param tenantId 当前租户ID，开放转账记录无租户时使用
     */
    public void notifyTransferResult(String orderNo, String outBizNo, Long tenantId) {
        // Every failure, including database errors, is logged and swallowed, so calling this can
        // never break the caller's transfer flow.
        try {
            // 1. 查询转账记录
            TransferEntity transfer = payTransferMapper.selectOne(
                    new LambdaQueryWrapper<TransferEntity>()
                            .eq(outBizNo != null, TransferEntity::getOutBizNo, outBizNo)
                            .eq(outBizNo == null, TransferEntity::getOrderNo, orderNo));
            // Only transfers with a mapping row started through the open API get a callback; other
            // transfers end here with an info log.
            if (transfer == null || transfer.getOutBizNo() == null) {
                log.info("开放回调通知: 转账记录不存在或缺少 out_biz_no, order_no={}", orderNo);
                return;
            }
            // 2. 查询开放转账映射
            OpenTransferEntity openData = transferMapper.selectOne(
                    new LambdaQueryWrapper<OpenTransferEntity>()
                            .eq(OpenTransferEntity::getOutBizNo, transfer.getOutBizNo()));
            if (openData == null) {
                log.info("开放回调通知: 开放转账记录不存在, out_biz_no={}", transfer.getOutBizNo());
                return;
            }
            // 3. 确定商户 return_url
            String returnUrl = resolveReturnUrl(openData.getTenantId() != null ? openData.getTenantId() : tenantId,
                    openData.getApiKey());
            if (returnUrl == null || returnUrl.isBlank()) {
                log.info("开放回调通知: 回调地址不存在");
                return;
            }
            // 4. 组装并发送通知
            String notifyId = "n" + SnowflakeIdGenerator.nextIdStr();
            long timestamp = System.currentTimeMillis();
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("out_biz_no", transfer.getOutBizNo());
            content.put("order_no", transfer.getOrderNo());
            content.put("status", transfer.getStatus());
            // Unlike notifyTransferFailure, the amount is passed as a BigDecimal and left to the
            // JSON serializer.
            content.put("amount", transfer.getAmount());
            content.put("order_title", transfer.getOrderTitle());
            content.put("payee_type", transfer.getPayeeType());
            content.put("fund_order_id", transfer.getFundOrderId());
            // 三方订单号（商户系统关联字段）
            content.put("third_biz_no", openData.getThirdBizNo());
            sendCallback(returnUrl, notifyId, timestamp, content, "开放回调通知");
        } catch (Exception e) {
            log.error("开放回调通知异常: order_no={}, error={}", orderNo, e.getMessage(), e);
        }
    }

    /**
     * 确定回调地址：优先级 API Key.returnUrl > OpenConf.returnUrl
     */
    private String resolveReturnUrl(Long tenantId, String apiKey) {
        // 1. 优先通过 API Key 查 return_url（每个 API Key 独立回调地址）
        if (apiKey != null && !apiKey.isBlank()) {
            // A key that is unknown, or that has a blank return URL, falls through to the tenant
            // config instead of stopping the lookup.
            TenantApiKeyEntity keyEntity = apiKeyMapper.selectOne(
                    new LambdaQueryWrapper<TenantApiKeyEntity>()
                            .eq(TenantApiKeyEntity::getApiKey, apiKey));
            if (keyEntity != null && keyEntity.getReturnUrl() != null && !keyEntity.getReturnUrl().isBlank()) {
                return keyEntity.getReturnUrl();
            }
        }
        // 2. 再通过 tenantId 查询 OpenConf 的 returnUrl
        OpenConfEntity conf = confMapper.selectOne(
                new LambdaQueryWrapper<OpenConfEntity>()
                        .eq(OpenConfEntity::getTenantId, tenantId)
                        .orderByDesc(OpenConfEntity::getUpdatedTime)
                        .last("LIMIT 1"));
        if (conf != null && conf.getReturnUrl() != null && !conf.getReturnUrl().isBlank()) {
            return conf.getReturnUrl();
        }
        // Null means neither source has a usable URL; both callers treat that as "skip the
        // callback".
        return null;
    }

    /**
     * 发送 POST 回调，最多尝试 CALLBACK_MAX_RETRIES + 1 次；异常时按 CALLBACK_BACKOFF_SECONDS 等待后重试，5xx 时立即重试
     */
    private void sendCallback(String url, String notifyId, long timestamp,
                              Map<String, Object> content, String logLabel) {
        // Trace with three network exceptions: attempt 0 fails and waits 1s, attempt 1 fails and
        // waits 2s, attempt 2 fails and logs that the limit was reached, so about 3s are spent
        // sleeping.
        for (int attempt = 0; attempt <= CALLBACK_MAX_RETRIES; attempt++) {
            try {
                log.debug("{}: 第 {} 次尝试, url={}", logLabel, attempt + 1, url);
                // POST 表单方式
                MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
                formData.add("notify_id", notifyId);
                formData.add("timestamp", String.valueOf(timestamp));
                // The content map is sent as one JSON string inside the form field, not as
                // separate form fields.
                formData.add("content", JSONUtil.toJsonStr(content));
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(formData, headers);
                ResponseEntity<String> response = restTemplate.postForEntity(url, requestEntity, String.class);
                if (response.getStatusCode().is2xxSuccessful()) {
                    log.info("{}: 回调成功, notify_id={}", logLabel, notifyId);
                    return;
                }
                // 5xx 且非最后一次则立即重试，否则记录
                if (response.getStatusCode().is5xxServerError() && attempt < CALLBACK_MAX_RETRIES) {
                    continue;
                }
                log.warn("{}: 回调返回非2xx, notify_id={}, status={}",
                        logLabel, notifyId, response.getStatusCode());
                return;
            } catch (Exception e) {
                // The backoff wait only happens after exceptions, such as connection failures. A
                // non-2xx response never reaches this branch.
                if (attempt < CALLBACK_MAX_RETRIES) {
                    int waitSec = CALLBACK_BACKOFF_SECONDS[attempt];
                    log.debug("{}: 等待 {} 秒后重试", logLabel, waitSec);
                    try {
                        Thread.sleep(waitSec * 1000L);
                    } catch (InterruptedException ie) {
                        // Restoring the interrupt flag lets the calling thread see the interrupt.
                        // The remaining attempts are dropped without the max-retries warning.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    log.warn("{}: 达到最大重试次数, notify_id={}", logLabel, notifyId);
                }
            }
        }
    }
}
