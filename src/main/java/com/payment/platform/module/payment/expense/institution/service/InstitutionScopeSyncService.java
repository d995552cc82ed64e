/*
 * Keeps rows in pay_expense_quota in line with the scope of each expense institution when an
 * employee joins, moves departments or leaves. The two sync methods load the enterprise's
 * institutions with a given applicableScope and pass each match to createQuotaIfAbsent. For
 * department scope, the departments are first checked against InstitutionService.listScope, read
 * page by page. The remove method deletes the employee's quota rows across all institutions of the
 * enterprise. Each public method runs in its own REQUIRES_NEW transaction and returns without
 * writing when given blank ids.
 */
package com.payment.platform.module.payment.expense.institution.service;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.module.payment.expense.entity.ExpenseInstitutionEntity;
import com.payment.platform.module.payment.expense.entity.QuotaEntity;
import com.payment.platform.module.payment.expense.institution.enums.InstitutionEnums;
import com.payment.platform.module.payment.expense.mapper.ExpenseInstitutionMapper;
import com.payment.platform.module.payment.expense.mapper.QuotaMapper;
import com.payment.platform.module.payment.expense.quota.enums.QuotaStatus;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 员工变动时同步费控制度适用范围对应的额度记录（pay_expense_quota）
 * <p>
 * 与 InstitutionService 的范围/额度规则一致：员工进入制度范围（全员 all、部门 department 命中员工所属部门）
 * 即获得该制度的额度记录；员工离职/删除则失去所在企业全部制度的额度记录。
 * <p>
 * 调用方（员工通知处理、员工删除）在自身事务中调用并吞掉异常，所以各方法使用独立事务（REQUIRES_NEW）：
 * 失败只回滚本方法的写入，不会把调用方事务标记为仅回滚；PostgreSQL 中失败的语句也不会污染调用方事务。
 * 独立事务看不到调用方未提交的写入，因此这里不重新读取员工记录，所需信息全部由参数传入。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class InstitutionScopeSyncService {

    /**
     * These scope values are matched against applicableScope in the institution table.
     */
    private static final String SCOPE_ALL = "all";
    private static final String SCOPE_DEPARTMENT = "department";
    /**
     * Page size sent to listScope. With at most 100 pages, up to 2000 scope entries are read per
     * institution.
     */
    private static final int SCOPE_PAGE_SIZE = 20;
    private static final int SCOPE_MAX_PAGES = 100;

    private final ExpenseInstitutionMapper institutionMapper;
    private final QuotaMapper quotaMapper;
    /**
     * Used only for its remote listScope query.
     */
    private final InstitutionService institutionService;

    /**
     * 员工激活：加入企业内所有"全体员工"范围的制度
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void syncEmployeeToAllInstitution(String enterpriseId, String employeeId) {
        // A blank enterprise or employee id ends the call with nothing written.
        if (StrUtil.isBlank(enterpriseId) || StrUtil.isBlank(employeeId)) return;
        int created = 0;
        // Only newly inserted rows are counted. Existing rows are skipped, so running this twice
        // for the same employee creates nothing the second time.
        for (ExpenseInstitutionEntity inst : listByScope(enterpriseId, SCOPE_ALL)) {
            if (createQuotaIfAbsent(inst, enterpriseId, employeeId)) created++;
        }
        log.info("全员制度额度同步完成: enterpriseId={}, employeeId={}, created={}", enterpriseId, employeeId, created);
    }

    /**
     * 员工激活/部门变更：加入适用部门与员工所属部门有交集的制度
     * <p>
     * 制度的适用部门不存本地，按支付宝 scopepageinfo.query 的 owner_id_list 判断；
     * 单个制度查询失败只跳过该制度。
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void syncEmployeeAddToDepartmentInstitutions(String enterpriseId, String employeeId,
                                                        List<String> departmentIds) {
        if (StrUtil.isBlank(enterpriseId) || StrUtil.isBlank(employeeId)
                || departmentIds == null || departmentIds.isEmpty()) return;
        // A set gives fast lookups when testing for overlap with each institution's departments.
        Set<String> empDepts = new HashSet<>(departmentIds);
        int created = 0;
        for (ExpenseInstitutionEntity inst : listByScope(enterpriseId, SCOPE_DEPARTMENT)) {
            Set<String> scopeDepts;
            try {
                // The scope is read remotely for every department-scoped institution, so the
                // number of remote calls grows with the institution count.
                scopeDepts = queryScopeDepartmentIds(inst.getInstitutionId(), enterpriseId);
            } catch (Exception e) {
                log.warn("查询制度适用部门失败，跳过: institutionId={}, error={}", inst.getInstitutionId(), e.getMessage());
                // Only this institution is skipped, and the loop goes on with the rest.
                continue;
            }
            // The order of && matters here. A quota is attempted only after at least one of the
            // employee's departments is found in the scope.
            if (scopeDepts.stream().anyMatch(empDepts::contains)
                    && createQuotaIfAbsent(inst, enterpriseId, employeeId)) {
                created++;
            }
        }
        log.info("部门制度额度同步完成: enterpriseId={}, employeeId={}, departments={}, created={}",
                enterpriseId, employeeId, departmentIds, created);
    }

    /**
     * 员工离职/删除：删除该员工在企业所有制度下的额度记录
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void removeEmployeeFromInstitutionScopes(String enterpriseId, String employeeId) {
        if (StrUtil.isBlank(enterpriseId) || StrUtil.isBlank(employeeId)) return;
        // Collects every institution id of the enterprise, whatever its scope or status, and drops
        // blank ids.
        List<String> institutionIds = institutionMapper.selectList(
                        new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                                .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId))
                .stream()
                .map(ExpenseInstitutionEntity::getInstitutionId)
                .filter(StrUtil::isNotBlank)
                .toList();
        // When the enterprise has no institutions there is nothing to delete. Returning here also
        // avoids an IN clause with no values.
        if (institutionIds.isEmpty()) return;
        // Rows are matched by employee id and institution id only. The enterprise limits the
        // delete only through the list of institution ids.
        int deleted = quotaMapper.delete(new LambdaQueryWrapper<QuotaEntity>()
                .eq(QuotaEntity::getEmployeeId, employeeId)
                .in(QuotaEntity::getInstitutionId, institutionIds));
        log.info("已移除员工制度额度: enterpriseId={}, employeeId={}, deleted={}", enterpriseId, employeeId, deleted);
    }

    // ==================== 内部方法 ====================

    private List<ExpenseInstitutionEntity> listByScope(String enterpriseId, String scope) {
        return institutionMapper.selectList(new LambdaQueryWrapper<ExpenseInstitutionEntity>()
                .eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId)
                .eq(ExpenseInstitutionEntity::getApplicableScope, scope));
    }

    /** 分页读取支付宝侧适用范围的部门ID（远端已不是部门范围时返回空集） */
    private Set<String> queryScopeDepartmentIds(String institutionId, String enterpriseId) {
        Set<String> ids = new HashSet<>();
        // Pages are numbered from 1. The loop stops after the last page reported by the remote
        // side, or at SCOPE_MAX_PAGES.
        for (int pageNum = 1; pageNum <= SCOPE_MAX_PAGES; pageNum++) {
            Map<String, Object> page = institutionService.listScope(institutionId, enterpriseId, null, pageNum, SCOPE_PAGE_SIZE);
            Object adapterType = page.get("adapter_type");
            // A non-null adapter type other than the two department kinds means the remote scope
            // is not department-based, so nothing can match. A missing type is still read as
            // department scope.
            if (adapterType != null && !"EMPLOYEE_DEPARTMENT".equals(adapterType)
                    && !"DEPARTMENT_SELECT".equals(adapterType)) {
                return Set.of();
            }
            // Null entries are skipped, and every id is turned into a string so it can be compared
            // with the employee's string department ids.
            if (page.get("owner_id_list") instanceof List<?> owners) {
                owners.stream().filter(o -> o != null).map(Object::toString).forEach(ids::add);
            }
            Object total = page.get("total_page_count");
            // A missing or non-numeric page count becomes 0, which ends the loop after page 1. For
            // example, a total of 3 reads pages 1, 2 and 3, then breaks.
            long totalPages = total instanceof Number n ? n.longValue() : 0L;
            if (pageNum >= totalPages) break;
        }
        return ids;
    }

    /**
     * 按 InstitutionService 创建额度记录的规则为员工建一条额度（员工+制度已存在则跳过）：
     * 定期发放、金额大于0且在生效期内为 QUOTA_ACTIVE（金额=制度定额），否则 QUOTA_PENDING（金额0）；
     * 制度已失效时与 InstitutionService.update 一致记为 QUOTA_FROZEN。
     */
    private boolean createQuotaIfAbsent(ExpenseInstitutionEntity inst, String enterpriseId, String employeeId) {
        String institutionId = inst.getInstitutionId();
        // An institution without an id cannot be linked to a quota, so it is skipped and reported
        // as not created.
        if (StrUtil.isBlank(institutionId)) return false;
        Long exists = quotaMapper.selectCount(new LambdaQueryWrapper<QuotaEntity>()
                .eq(QuotaEntity::getEmployeeId, employeeId)
                .eq(QuotaEntity::getInstitutionId, institutionId));
        // If a row already exists for this employee and institution, nothing is created.
        if (exists != null && exists > 0) return false;

        // Only the period grant mode can produce an active quota.
        boolean isPeriod = "period".equals(inst.getGrantMode());
        // For example, period mode with amount 500 and the current time inside the dates gives
        // ACTIVE with 500 total and available. Amount 0, another grant mode, or a time outside the
        // dates gives PENDING with 0.
        boolean isActive = isPeriod
                && inst.getAmount() != null
                && inst.getAmount().compareTo(BigDecimal.ZERO) > 0
                && isInPeriod(inst);
        BigDecimal amount = isActive ? inst.getAmount() : BigDecimal.ZERO;
        String status = isActive ? QuotaStatus.QUOTA_ACTIVE.getValue() : QuotaStatus.QUOTA_PENDING.getValue();
        // An invalid institution replaces either status with FROZEN, while the amount computed
        // above is kept.
        if (InstitutionEnums.InstitutionStatus.INSTITUTION_INVALID.getValue().equals(inst.getStatus())) {
            status = QuotaStatus.QUOTA_FROZEN.getValue();
        }

        QuotaEntity quota = new QuotaEntity();
        quota.setEmployeeId(employeeId);
        quota.setInstitutionId(institutionId);
        // Period quotas are typed CAP. Other grant modes leave the type null.
        quota.setQuotaType(isPeriod ? "CAP" : null);
        quota.setTargetType("INSTITUTION");
        quota.setTargetId(institutionId);
        // Built from the institution and employee ids, so this number is the same for every row of
        // that pair.
        quota.setOutBizNo("inst_" + institutionId + "_" + employeeId);
        // A random UUID with its dashes removed, giving 32 hex characters.
        quota.setQuotaId(UUID.randomUUID().toString().replace("-", ""));
        quota.setTotalAmount(amount);
        quota.setAvailableAmount(amount);
        quota.setStatus(status);
        quota.setEnterpriseId(enterpriseId);
        // The tenant is taken from the institution row, not from the calling context.
        quota.setTenantId(inst.getTenantId());
        quotaMapper.insert(quota);
        return true;
    }

    /** 制度当前是否在生效期内（起止为空视为不限） */
    private static boolean isInPeriod(ExpenseInstitutionEntity inst) {
        // The window is checked against the server's current time with its offset.
        OffsetDateTime now = OffsetDateTime.now();
        if (inst.getEffectiveStartDate() != null && now.isBefore(inst.getEffectiveStartDate())) return false;
        // Both ends are inclusive. Only a time before the start or after the end is outside, and a
        // null bound is treated as open.
        return inst.getEffectiveEndDate() == null || !now.isAfter(inst.getEffectiveEndDate());
    }
}
