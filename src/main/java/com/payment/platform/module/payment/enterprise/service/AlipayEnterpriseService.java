/*
 * Wraps Alipay's enterprise invite, info query, unsign and delete APIs and keeps the local
 * enterprise table in step with them. applyInvite calls Alipay first and inserts a new row only
 * after success, while queryEnterpriseDetail only reads remotely. unsign and delete load the row
 * by enterprise id, check its status string, call Alipay, and write the new status only after a
 * successful response. The status checks make delete depend on a prior unsign: a row must hold
 * ENTERPRISE_UNSIGN before it can become ENTERPRISE_WITHDRAW. Failed responses and
 * AlipayApiException both become BusinessException with code 400.
 */
package com.payment.platform.module.payment.enterprise.service;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcEnterpriseDeleteModel;
import com.alipay.api.domain.AlipayCommerceEcEnterpriseInfoQueryModel;
import com.alipay.api.domain.AlipayCommerceEcEnterpriseRegisterinviteCreateModel;
import com.alipay.api.domain.AlipayCommerceEcEnterpriseUnsignModel;
import com.alipay.api.domain.EnterpriseInfoDTO;
import com.alipay.api.request.AlipayCommerceEcEnterpriseDeleteRequest;
import com.alipay.api.request.AlipayCommerceEcEnterpriseInfoQueryRequest;
import com.alipay.api.request.AlipayCommerceEcEnterpriseRegisterinviteCreateRequest;
import com.alipay.api.request.AlipayCommerceEcEnterpriseUnsignRequest;
import com.alipay.api.response.AlipayCommerceEcEnterpriseDeleteResponse;
import com.alipay.api.response.AlipayCommerceEcEnterpriseInfoQueryResponse;
import com.alipay.api.response.AlipayCommerceEcEnterpriseRegisterinviteCreateResponse;
import com.alipay.api.response.AlipayCommerceEcEnterpriseUnsignResponse;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.alipay.AlipayClientFactory;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AlipayEnterpriseService {

    private static final Logger log = LoggerFactory.getLogger(AlipayEnterpriseService.class);

    /**
     * Supplies the Alipay client; applyInvite asks with a null key, the other calls with the
     * enterprise id.
     */
    private final AlipayClientFactory alipayClientFactory;
    private final EnterpriseMapper enterpriseMapper;

    public AlipayEnterpriseService(AlipayClientFactory alipayClientFactory,
                                   EnterpriseMapper enterpriseMapper) {
        this.alipayClientFactory = alipayClientFactory;
        this.enterpriseMapper = enterpriseMapper;
    }

    /**
     * Expects snake_case keys in body. The identity fields and the four document fields are cast
     * to String, so a non-String value throws ClassCastException, which the catch below does not
     * handle.
     */
    public Map<String, Object> applyInvite(Map<String, Object> body) {
        try {
            AlipayCommerceEcEnterpriseRegisterinviteCreateModel model =
                new AlipayCommerceEcEnterpriseRegisterinviteCreateModel();
            // The generated number is sent to Alipay and reused for both the stored row and the
            // returned out_biz_no, tying all three together.
            model.setOutBizNo(generateOutBizNo());
            model.setIdentityType((String) body.get("identity_type"));
            model.setIdentity((String) body.get("identity"));
            model.setIdentityOpenId((String) body.get("identity_open_id"));

            AlipayCommerceEcEnterpriseRegisterinviteCreateRequest request =
                new AlipayCommerceEcEnterpriseRegisterinviteCreateRequest();
            request.setBizModel(model);

            AlipayCommerceEcEnterpriseRegisterinviteCreateResponse response =
                alipayClientFactory.getClient((String) null).execute(request);
            // On failure nothing is persisted, because the insert comes later.
            if (!response.isSuccess()) {
                log.error("支付宝邀请码申请失败: {} - {}", response.getCode(), response.getMsg());
                throw new BusinessException(400, "申请邀请码失败: " + response.getMsg());
            }

            // 持久化企业邀请申请记录
            Long serviceProviderId = body.get("service_provider_id") instanceof Number ? ((Number) body.get("service_provider_id")).longValue() : null;
            // scope_label is cast like the other strings. service_provider_id, read just before,
            // is kept only when it is a Number (Integer 12 becomes 12L); a String such as "12" is
            // stored as null.
            String scopeLabel = (String) body.get("scope_label");

            EnterpriseEntity entity = new EnterpriseEntity();
            entity.setOutBizNo(model.getOutBizNo());
            entity.setIdentityType((String) body.get("identity_type"));
            entity.setIdentity((String) body.get("identity"));
            entity.setIdentityOpenId((String) body.get("identity_open_id"));
            // Register mode is fixed to INVITE and status starts as PENDING; unsign later rejects
            // only ENTERPRISE_UNSIGN and ENTERPRISE_WITHDRAW, so a PENDING row passes its check.
            entity.setRegisterMode("INVITE");
            entity.setStatus("PENDING");
            entity.setServiceProviderId(serviceProviderId);
            entity.setScopeLabel(scopeLabel);
            entity.setBusinessLicense((String) body.get("business_license"));
            entity.setBusinessScenario((String) body.get("business_scenario"));
            entity.setBusinessContracts((String) body.get("business_contracts"));
            entity.setLegalRepIdPhoto((String) body.get("legal_rep_id_photo"));
            entity.setPcInviteUrl(response.getPcInviteUrl());
            // Invite time is read from the local clock here, separately from the Date placed in
            // the result, so the two may differ slightly.
            entity.setInviteTime(OffsetDateTime.now());
            if (response.getExpireTime() != null) {
                // Alipay returns a java.util.Date, which is converted to the same instant at a
                // fixed +08:00 offset, so 00:00 UTC is stored as 08:00+08:00.
                entity.setExpireTime(response.getExpireTime().toInstant().atOffset(ZoneOffset.ofHours(8)));
            }
            // Runs only after Alipay has accepted the invite; if the insert throws, the exception
            // propagates even though the remote invite already exists.
            enterpriseMapper.insert(entity);

            Map<String, Object> result = new LinkedHashMap<>();
            // A null invite URL becomes an empty string in the result while the entity keeps the
            // null; expire_time is passed through as the raw Date, possibly null.
            result.put("pc_invite_url", response.getPcInviteUrl() != null ? response.getPcInviteUrl() : "");
            result.put("invite_time", new Date());
            result.put("expire_time", response.getExpireTime());
            result.put("out_biz_no", model.getOutBizNo());
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "申请邀请码失败: " + e.getMessage());
        }
    }

    /**
     * Reads enterprise info from Alipay only and touches no local row; a response without
     * enterprise info yields an empty map.
     */
    public Map<String, Object> queryEnterpriseDetail(String enterpriseId) {
        try {
            AlipayCommerceEcEnterpriseInfoQueryModel model =
                new AlipayCommerceEcEnterpriseInfoQueryModel();
            model.setEnterpriseId(enterpriseId);

            AlipayCommerceEcEnterpriseInfoQueryRequest request =
                new AlipayCommerceEcEnterpriseInfoQueryRequest();
            request.setBizModel(model);

            AlipayCommerceEcEnterpriseInfoQueryResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);
            if (!response.isSuccess()) {
                log.error("支付宝企业信息查询失败: {} - {}", response.getCode(), response.getMsg());
                throw new BusinessException(400, "查询企业详情失败: " + response.getMsg());
            }

            Map<String, Object> result = new LinkedHashMap<>();
            if (response.getEnterpriseInfo() != null) {
                EnterpriseInfoDTO info = response.getEnterpriseInfo();
                // 通过反射读取字段，读取失败时忽略
                try {
                    // Getters are looked up by name at run time, in order. The first missing
                    // method or failing call stops the rest, so if getEnterpriseName fails, the
                    // map keeps only account_id.
                    result.put("account_id", info.getClass().getMethod("getAccountId").invoke(info));
                    result.put("enterprise_name", info.getClass().getMethod("getEnterpriseName").invoke(info));
                    result.put("enterprise_alias", info.getClass().getMethod("getEnterpriseAlias").invoke(info));
                } catch (Exception ignored) {
                }
            }
            return result;
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "查询企业详情失败: " + e.getMessage());
        }
    }

    /**
     * Returns the enterprise id after Alipay accepts the unsign and the row is updated.
     */
    public String unsign(String enterpriseId) {
        // 校验企业状态
        EnterpriseEntity entity = enterpriseMapper.selectOne(
            new LambdaQueryWrapper<EnterpriseEntity>().eq(EnterpriseEntity::getEnterpriseId, enterpriseId));
        // An unknown id fails with 404 before any remote call.
        if (entity == null) {
            throw new BusinessException(404, "企业不存在");
        }
        // Only the two terminal statuses are rejected; any other value, including null or PENDING,
        // goes on to Alipay.
        if ("ENTERPRISE_UNSIGN".equals(entity.getStatus())) {
            throw new BusinessException(400, "企业已解约");
        }
        if ("ENTERPRISE_WITHDRAW".equals(entity.getStatus())) {
            throw new BusinessException(400, "企业已注销，无法解约");
        }

        try {
            AlipayCommerceEcEnterpriseUnsignModel model =
                new AlipayCommerceEcEnterpriseUnsignModel();
            model.setEnterpriseId(entity.getEnterpriseId());

            AlipayCommerceEcEnterpriseUnsignRequest request =
                new AlipayCommerceEcEnterpriseUnsignRequest();
            request.setBizModel(model);

            AlipayCommerceEcEnterpriseUnsignResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);
            if (!response.isSuccess()) {
                log.error("支付宝企业解约失败: {} - {}", response.getCode(), response.getMsg());
                throw new BusinessException(400, "企业解约申请失败: " + response.getMsg());
            }

            // 已解约
            entity.setStatus("ENTERPRISE_UNSIGN");
            // The status is written only after a successful response, so a failed call leaves the
            // row unchanged and the unsign can be attempted again.
            enterpriseMapper.updateById(entity);
            return entity.getEnterpriseId();
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "企业解约申请失败: " + e.getMessage());
        }
    }

    /**
     * Removes the enterprise at Alipay and marks the row ENTERPRISE_WITHDRAW; it must follow a
     * successful unsign.
     */
    public String delete(String enterpriseId) {
        // 校验企业状态
        EnterpriseEntity entity = enterpriseMapper.selectOne(
                new LambdaQueryWrapper<EnterpriseEntity>().eq(EnterpriseEntity::getEnterpriseId, enterpriseId));
        if (entity == null) {
            throw new BusinessException(404, "企业不存在");
        }
        // This check comes before the unsign requirement, so an already withdrawn row gets its own
        // message instead of the unsign prompt.
        if ("ENTERPRISE_WITHDRAW".equals(entity.getStatus())) {
            throw new BusinessException(400, "企业已注销");
        }
        if (!"ENTERPRISE_UNSIGN".equals(entity.getStatus())) {
            throw new BusinessException(400, "请先完成解约再注销");
        }
        try {
            AlipayCommerceEcEnterpriseDeleteModel model =
                new AlipayCommerceEcEnterpriseDeleteModel();
            model.setEnterpriseId(entity.getEnterpriseId());

            AlipayCommerceEcEnterpriseDeleteRequest request =
                new AlipayCommerceEcEnterpriseDeleteRequest();
            request.setBizModel(model);

            AlipayCommerceEcEnterpriseDeleteResponse response =
                alipayClientFactory.getClient(enterpriseId).execute(request);
            if (!response.isSuccess()) {
                log.error("支付宝企业注销失败: {} - {}", response.getCode(), response.getMsg());
                throw new BusinessException(400, "企业注销申请失败: " + response.getMsg());
            }
            // 已注销
            entity.setStatus("ENTERPRISE_WITHDRAW");
            // As in unsign, the row changes only after Alipay reports success.
            enterpriseMapper.updateById(entity);
            return entity.getEnterpriseId();
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "企业注销申请失败: " + e.getMessage());
        }
    }


    /**
     * Builds the out_biz_no from epoch milliseconds plus a zero-padded four-digit random suffix:
     * millis 1234567890123 and a draw of 42 give 12345678901230042.
     */
    private String generateOutBizNo() {
        // A new Random is created for each call; two calls in the same millisecond differ only by
        // the 0–9999 suffix.
        return System.currentTimeMillis() + String.format("%04d", new Random().nextInt(10000));
    }
}
