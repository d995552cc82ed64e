/*
 * Reacts to institution operation notifications by deleting, for the DELETE operation, all expense
 * rules, quotas and institution rows that share the given institution id. handle logs and ignores
 * every other operation type, and handleDelete issues three delete-by-condition calls in sequence,
 * using the affected-row counts only for the final log line. Errors from any delete propagate out
 * of handle.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.module.payment.expense.entity.ExpenseInstitutionEntity;
import com.payment.platform.module.payment.expense.entity.ExpenseRuleEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.mapper.ExpenseInstitutionMapper;
import com.payment.platform.module.payment.expense.mapper.ExpenseRuleMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 费控制度操作通知处理器
 * <p>
 * 处理制度操作回调 alipay.commerce.ec.institution.operation.notify
 * <p>
 * 入参字段：operation_type / institution_id / enterprise_id
 * <p>
 * 处理流程：
 * 1. DELETE 动作 → 级联删除该制度下所有规则、额度及制度本身
 * 2. 其余类型（非 DELETE）→ 仅记录日志，不做额外处理
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class InstitutionHandler extends BaseNotifyHandler {

    private final ExpenseRuleMapper expenseRuleMapper;
    private final QuotaMapper quotaMapper;
    private final ExpenseInstitutionMapper institutionMapper;

    @Override
    protected String[] acceptedMethods() {
        return new String[]{"alipay.commerce.ec.institution.operation.notify"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String operationType = params.get("operation_type");
        String institutionId = params.get("institution_id");
        String enterpriseId = params.get("enterprise_id");

        log.info("处理费控制度操作通知: operation_type={}, institution_id={}, enterprise_id={}",
                operationType, institutionId, enterpriseId);

        // 仅处理 DELETE 动作，其他类型忽略
        if ("DELETE".equals(operationType)) {
            try {
                handleDelete(institutionId, enterpriseId);
            } catch (Exception e) {
                // 只记录消息后抛出，由 NotificationService 回滚已删除的规则/额度并应答 fail
                log.error("费控制度删除失败: institution_id={}, error={}", institutionId, e.getMessage());
                throw e;
            }
        } else {
            log.info("费控制度操作通知无需处理: operation_type={}", operationType);
        }
    }

    /**
     * 处理制度删除
     * 按制度ID级联删除：
     * - 规则
     * - 额度
     * - 制度主表
     */
    private void handleDelete(String institutionId, String enterpriseId) {
        // A blank institution id ends the call before any delete runs, so nothing is removed.
        if (StrUtil.isBlank(institutionId)) {
            log.warn("费控制度删除通知缺少 institution_id");
            return;
        }

        // 1. 清理规则
        int ruleDeleted = expenseRuleMapper.delete(
                new LambdaQueryWrapper<ExpenseRuleEntity>()
                        .eq(ExpenseRuleEntity::getInstitutionId, institutionId));

        // 2. 清理额度
        int quotaDeleted = quotaMapper.delete(
                new LambdaQueryWrapper<QuotaEntity>()
                        .eq(QuotaEntity::getInstitutionId, institutionId));

        // 3. 清理制度主表
        int instDeleted = institutionMapper.delete(
                new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                        .eq(ExpenseInstitutionEntity::getInstitutionId, institutionId));

        // Each count is the number of rows removed and is 0 when nothing matched, e.g. an
        // institution with no quotas logs 0 for quotas.
        log.info("费控制度删除完成: institution_id={}, 已清理规则{}条, 额度{}条, 制度{}条",
                institutionId, ruleDeleted, quotaDeleted, instDeleted);
    }
}
