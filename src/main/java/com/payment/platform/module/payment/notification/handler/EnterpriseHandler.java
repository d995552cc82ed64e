/*
 * Records enterprise lifecycle notifications in the local enterprise table, storing the
 * notification's action as the enterprise status. handle checks the action and routes the six
 * recognized values to updateEnterpriseStatus, which either updates the row found by enterprise id
 * or creates one, copying tenant, service provider, scope label and name from a pending row
 * matched by out_biz_no and deleting that pending row. For ENTERPRISE_ACTIVATED and
 * ENTERPRISE_AUTH it then fetches enterprise details and writes account id, name and short name
 * back onto the same entity.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.module.payment.enterprise.entity.EnterpriseEntity;
import com.payment.platform.module.payment.enterprise.mapper.EnterpriseMapper;
import com.payment.platform.module.payment.enterprise.service.AlipayEnterpriseService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * 企业变更通知处理器
 * <p>
 * 处理服务商邀请企业结果 alipay.commerce.ec.enterprise.change.notify
 * <p>
 * 入参字段：action / enterprise_id / out_biz_no / account_id / remark
 * <p>
 * ENTERPRISE_CREATE / ENTERPRISE_ACTIVATED / ENTERPRISE_UNSIGN / ENTERPRISE_WITHDRAW /
 * ENTERPRISE_AUTH / ENTERPRISE_AUTH_REJECTED：创建/更新企业记录，状态记为 action；
 * ENTERPRISE_ACTIVATED / ENTERPRISE_AUTH 时额外查询企业详情补全信息。
 */
@Slf4j
@Component
public class EnterpriseHandler extends BaseNotifyHandler {

    private final EnterpriseMapper enterpriseMapper;
    private final AlipayEnterpriseService alipayEnterpriseService;

    public EnterpriseHandler(EnterpriseMapper enterpriseMapper,
                              AlipayEnterpriseService alipayEnterpriseService) {
        this.enterpriseMapper = enterpriseMapper;
        this.alipayEnterpriseService = alipayEnterpriseService;
    }

    @Override
    protected String[] acceptedMethods() {
        return new String[]{"alipay.commerce.ec.enterprise.change.notify"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String enterpriseId = params.get("enterprise_id");
        String action = params.get("action");
        String accountId = params.get("account_id");
        String outBizNo = params.get("out_biz_no");
        String remark = params.get("remark");

        log.info("处理企业变更通知: enterprise_id={}, action={}, account_id={}", enterpriseId, action, accountId);

        // A missing action returns normally rather than throwing, so no write happens and no
        // failure is reported.
        if (action == null) {
            log.warn("企业变更通知缺少 action 参数");
            return;
        }

        try {
            switch (action) {
                case "ENTERPRISE_CREATE", "ENTERPRISE_ACTIVATED", "ENTERPRISE_UNSIGN", "ENTERPRISE_WITHDRAW",
                        "ENTERPRISE_AUTH", "ENTERPRISE_AUTH_REJECTED" ->
                        handleAction(action, enterpriseId, accountId, outBizNo, remark);
                // Unrecognized actions are only logged; the switch throws on null, which the check
                // above rules out.
                default -> log.warn("未知的企业变更动作: {}", action);
            }
        } catch (Exception e) {
            log.error("处理企业变更通知异常: action={}, enterprise_id={}", action, enterpriseId, e);
            // Rethrowing after logging lets the failure reach the caller of handle instead of
            // being swallowed here.
            throw e;
        }
    }

    private void handleAction(String action, String enterpriseId, String accountId, String outBizNo, String remark) {
        log.info("企业变更: action={}, enterprise_id={}", action, enterpriseId);
        updateEnterpriseStatus(enterpriseId, action, accountId, outBizNo, remark);
    }

    /**
     * 更新企业状态并入库
     *
     * @param enterpriseId 企业ID
     * @param status        目标状态（即通知的 action，如 ENTERPRISE_ACTIVATED）
     * @param accountId     支付宝账户ID
     * @param outBizNo      我方业务流水号
     * @param remark        备注
     */
    private void updateEnterpriseStatus(String enterpriseId, String status,
                                         String accountId, String outBizNo, String remark) {
        // Without an enterprise id no row is looked up or written and the method returns quietly.
        if (StrUtil.isBlank(enterpriseId)) {
            log.warn("更新企业状态缺少 enterprise_id");
            return;
        }

        // 查询已有记录
        EnterpriseEntity entity = enterpriseMapper.selectOne(
                new LambdaQueryWrapper<EnterpriseEntity>()
                        .eq(EnterpriseEntity::getEnterpriseId, enterpriseId));

        if (entity == null) {
            // 按 outBizNo 查找尚无 enterpriseId 的待定记录
            EnterpriseEntity pending = null;
            // The pending lookup is skipped when out_biz_no is blank, leaving tenant, provider,
            // scope label and name unset on the new row.
            if (StrUtil.isNotBlank(outBizNo)) {
                pending = enterpriseMapper.selectOne(
                        new LambdaQueryWrapper<EnterpriseEntity>()
                                .eq(EnterpriseEntity::getOutBizNo, outBizNo));
            }
            // 首次通知：创建记录，填充基础字段
            entity = new EnterpriseEntity();
            entity.setEnterpriseId(enterpriseId);
            entity.setOutBizNo(outBizNo);
            entity.setAccountId(accountId);
            entity.setStatus(status);
            entity.setRemark(remark);
            // 从待定记录继承租户、服务商、范围标签和名称，并删除待定记录
            if (pending != null) {
                entity.setTenantId(pending.getTenantId());
                entity.setServiceProviderId(pending.getServiceProviderId());
                entity.setScopeLabel(pending.getScopeLabel());
                entity.setName(pending.getName());
                enterpriseMapper.deleteById(pending);
            }
            enterpriseMapper.insert(entity);
            log.info("通知创建企业记录: enterprise_id={}, status={}, providerId={}", enterpriseId, status, entity.getServiceProviderId());
        } else {
            // 更新已有记录
            entity.setStatus(status);
            if (StrUtil.isNotBlank(outBizNo)) entity.setOutBizNo(outBizNo);
            if (StrUtil.isNotBlank(accountId)) entity.setAccountId(accountId);
            if (StrUtil.isNotBlank(remark)) entity.setRemark(remark);
            enterpriseMapper.updateById(entity);
            log.info("通知更新企业状态: enterprise_id={}, status={}", enterpriseId, status);
        }

        // 企业激活/认证成功：调详情接口补全信息（account_id / name / alias）
        if ("ENTERPRISE_ACTIVATED".equals(status) || "ENTERPRISE_AUTH".equals(status)) {
            try {
                log.info("从支付宝平台查询企业详情: enterprise_id={}", enterpriseId);
                Map<String, Object> info = alipayEnterpriseService.queryEnterpriseDetail(enterpriseId);
                if (info != null && !info.isEmpty()) {
                    // Each value is cast to String, so a non-string value throws
                    // ClassCastException, which the catch below logs as a warning because it is
                    // not a DataAccessException.
                    if (info.get("account_id") != null) entity.setAccountId((String) info.get("account_id"));
                    if (info.get("enterprise_name") != null) entity.setName((String) info.get("enterprise_name"));
                    if (info.get("enterprise_alias") != null) entity.setShortName((String) info.get("enterprise_alias"));
                    // The second update is issued only when the detail map is non-empty; a null or
                    // empty result leaves the row as written above.
                    enterpriseMapper.updateById(entity);
                }
            } catch (Exception e) {
                // 写库失败已使事务失效，须抛出回滚整条通知；详情查询失败不影响主流程
                if (e instanceof DataAccessException) throw e;
                log.warn("同步企业详情失败（不影响主流程）: enterprise_id={}, error={}", enterpriseId, e.getMessage());
            }
        }
    }
}
