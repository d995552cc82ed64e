/*
 * Keeps the local employee table in step with employee change notifications and, for some actions,
 * adds the employee to or removes them from institution scopes. handle reads the action parameter
 * and dispatches to one method per action; four of them go through upsertEmployee, which finds the
 * row by employee id (plus enterprise id when present), copies whichever known keys appear in the
 * parameters and then inserts or updates. Department ids are parsed from the department_list JSON
 * both to store on the row and to drive the scope sync calls. Scope sync failures are logged and
 * swallowed, while lookup or write failures propagate out of handle.
 */
package com.payment.platform.module.payment.notification.handler;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import com.payment.platform.module.payment.employee.entity.EmployeeEntity;
import com.payment.platform.module.payment.employee.mapper.EmployeeMapper;
import com.payment.platform.module.payment.expense.institution.service.InstitutionScopeSyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 员工变更通知处理器（alipay.commerce.ec.employee.change.notify）
 * <p>
 * 处理员工信息生命周期变更回调：
 * - EMPLOYEE_ADD：员工新增
 * - EMPLOYEE_ACTIVATE：员工激活
 * - EMPLOYEE_UPDATE / EMPLOYEE_MODIFY：员工信息修改
 * - EMPLOYEE_DEPARTMENT_CHANGE：部门修改
 * - EMPLOYEE_ROLE_CHANGE：角色修改
 * - EMPLOYEE_DELETE / EMPLOYEE_LEAVE：员工离职
 * <p>
 * 处理流程：解析 action 类型 → 更新员工记录 → 激活、部门变化或离职时联动制度。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EmployeeHandler extends BaseNotifyHandler {

    private final EmployeeMapper employeeMapper;
    private final InstitutionScopeSyncService scopeSyncService;

    /**
     * One static mapper shared by all calls, used both to parse department_list and to serialize
     * the extracted ids back into a JSON array.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    protected String[] acceptedMethods() {
        // The only notification method listed here; handle itself never reads msgMethod, so every
        // action is taken from the parameters.
        return new String[]{"alipay.commerce.ec.employee.change.notify"};
    }

    @Override
    protected void handle(String msgMethod, Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        String action = params.get("action");

        log.info("处理员工变更通知: enterprise_id={}, employee_id={}, action={}", enterpriseId, employeeId, action);

        // A missing action returns normally instead of throwing, unlike failures raised inside the
        // switch below.
        if (action == null) {
            log.warn("员工变更通知缺少 action 参数");
            return;
        }

        // 处理异常记录日志后抛出，由 NotificationService 回滚本条通知并应答 fail，待支付宝重投
        try {
            // The null check above is required because a switch on a null String throws
            // NullPointerException; unrecognized actions only log a warning and return normally.
            switch (action) {
                case "EMPLOYEE_ADD" -> handleAdd(params);
                case "EMPLOYEE_ACTIVATE" -> handleActivate(params);
                case "EMPLOYEE_UPDATE", "EMPLOYEE_MODIFY" -> handleUpdate(params);
                case "EMPLOYEE_DEPARTMENT_CHANGE" -> handleDepartmentChange(params);
                case "EMPLOYEE_ROLE_CHANGE" -> handleRoleChange(params);
                case "EMPLOYEE_DELETE", "EMPLOYEE_LEAVE" -> handleDelete(params);
                default -> log.warn("未处理的员工变更动作: {}", action);
            }
        } catch (Exception e) {
            log.error("处理员工变更通知异常: action={}, employee_id={}", action, employeeId, e);
            throw e;
        }
    }

    // ==================== 各 action 处理方法 ====================

    /** 员工新增 → 已存在则更新，否则新建记录 */
    private void handleAdd(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        log.info("员工新增: employee_id={}, enterprise_id={}", employeeId, enterpriseId);
        // Unlike the upsert path, a new row here is built by buildEmployeeFromParams, which
        // assigns enterprise_id even when it is blank or absent, whereas findOrCreateEmployee
        // leaves it unset in that case.
        EmployeeEntity existing = findByEmployeeId(employeeId, enterpriseId);
        if (existing != null) {
            updateEmployeeFromParams(existing, params);
            employeeMapper.updateById(existing);
        } else {
            EmployeeEntity entity = buildEmployeeFromParams(params);
            employeeMapper.insert(entity);
        }
    }

    /** 员工激活 → 更新员工信息 + 联动全体员工制度 + 部门制度 */
    private void handleActivate(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        log.info("员工激活: employee_id={}, enterprise_id={}", employeeId, enterpriseId);
        // The row is written first; each scope sync below has its own try, so a failure in one
        // neither undoes the write nor skips the other.
        upsertEmployee(params);

        // 联动：员工在"全体员工"用户组
        if (StrUtil.isNotBlank(enterpriseId) && StrUtil.isNotBlank(employeeId)) {
            try {
                scopeSyncService.syncEmployeeToAllInstitution(enterpriseId, employeeId);
            } catch (Exception e) {
                // 联动失败不影响主流程
                log.warn("联动全体员工制度失败（不影响主流程）: {}", e.getMessage());
            }
        }
        // 联动：员工在所属部门的制度中
        List<String> deptIds = extractDepartmentIds(params);
        // Runs only when department_list yields at least one id; a blank or unparseable list
        // produces an empty list and skips the call.
        if (!deptIds.isEmpty() && StrUtil.isNotBlank(enterpriseId) && StrUtil.isNotBlank(employeeId)) {
            try {
                scopeSyncService.syncEmployeeAddToDepartmentInstitutions(enterpriseId, employeeId, deptIds);
            } catch (Exception e) {
                log.warn("联动部门制度失败（不影响主流程）: {}", e.getMessage());
            }
        }
    }

    /** 员工修改 → 更新字段 */
    private void handleUpdate(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        log.info("员工信息修改: employee_id={}", employeeId);
        upsertEmployee(params);
    }

    /** 部门修改 → 更新部门列表 + 联动部门制度 */
    private void handleDepartmentChange(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        log.info("部门修改: employee_id={}, enterprise_id={}", employeeId, enterpriseId);
        upsertEmployee(params);

        // 联动：员工在新部门的制度中
        List<String> deptIds = extractDepartmentIds(params);
        // The sync receives only the ids in the current department_list, e.g. a list holding D1
        // and D2 sends ["D1","D2"].
        if (!deptIds.isEmpty() && StrUtil.isNotBlank(enterpriseId) && StrUtil.isNotBlank(employeeId)) {
            try {
                scopeSyncService.syncEmployeeAddToDepartmentInstitutions(enterpriseId, employeeId, deptIds);
            } catch (Exception e) {
                log.warn("部门制度联动失败（不影响主流程）: {}", e.getMessage());
            }
        }
    }

    /** 角色修改 → 更新角色列表 */
    private void handleRoleChange(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        log.info("角色修改: employee_id={}", employeeId);
        upsertEmployee(params);
    }

    /** 员工删除/离职 → 更新状态 + 从所有制度用户组中移除 */
    private void handleDelete(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        log.info("员工删除/离职: employee_id={}, enterprise_id={}", employeeId, enterpriseId);
        EmployeeEntity entity = findOrCreateEmployee(params);
        // Fields are copied before the status assignment below, so the action value wins over any
        // activate value sent in the same notification.
        updateEmployeeFromParams(entity, params);
        // 离职/删除：以通知的 action 作为员工状态
        entity.setStatus(params.get("action"));
        employeeMapper.updateById(entity);

        // 联动：从该员工所有制度中移除
        if (StrUtil.isNotBlank(employeeId) && StrUtil.isNotBlank(enterpriseId)) {
            try {
                scopeSyncService.removeEmployeeFromInstitutionScopes(enterpriseId, employeeId);
            } catch (Exception e) {
                log.warn("删除员工联动失败（不影响主流程）: {}", e.getMessage());
            }
        }
    }

    // ==================== 工具方法 ====================

    /** 按 employeeId 查找员工，enterpriseId 非空时同时按企业过滤 */
    private EmployeeEntity findByEmployeeId(String employeeId, String enterpriseId) {
        // MyBatis-Plus selectOne throws when more than one row matches, so when enterprise_id is
        // blank the lookup depends on the employee id alone matching at most one row.
        LambdaQueryWrapper<EmployeeEntity> w = new LambdaQueryWrapper<EmployeeEntity>()
                .eq(EmployeeEntity::getEmployeeId, employeeId);
        if (StrUtil.isNotBlank(enterpriseId)) {
            w.eq(PaymentEnterpriseBaseEntity::getEnterpriseId, enterpriseId);
        }
        return employeeMapper.selectOne(w);
    }

    private EmployeeEntity findOrCreateEmployee(Map<String, String> params) {
        String employeeId = params.get("employee_id");
        String enterpriseId = params.get("enterprise_id");
        EmployeeEntity entity = findByEmployeeId(employeeId, enterpriseId);
        // A new entity has no database id yet, which is how upsertEmployee later tells insert from
        // update.
        if (entity == null) {
            entity = new EmployeeEntity();
            entity.setEmployeeId(employeeId);
            entity.setTenantId(tenantId(params));
            if (StrUtil.isNotBlank(enterpriseId)) {
                entity.setEnterpriseId(enterpriseId);
            }
        }
        return entity;
    }

    private void upsertEmployee(Map<String, String> params) {
        EmployeeEntity entity = findOrCreateEmployee(params);
        updateEmployeeFromParams(entity, params);
        // A null id means the entity was just built by findOrCreateEmployee and must be inserted;
        // a loaded row carries its id and is updated.
        if (entity.getId() == null) {
            employeeMapper.insert(entity);
        } else {
            employeeMapper.updateById(entity);
        }
    }

    private void updateEmployeeFromParams(EmployeeEntity entity, Map<String, String> params) {
        // Only keys present in the map are applied, so an absent key keeps the stored value while
        // a key present with a null or empty value overwrites it; note that activate is stored
        // into status.
        if (params.containsKey("employee_name")) {
            entity.setEmployeeName(params.get("employee_name"));
        }
        if (params.containsKey("mobile")) {
            entity.setEmployeeMobile(params.get("mobile"));
        }
        if (params.containsKey("activate")) {
            entity.setStatus(params.get("activate"));
        }
        if (params.containsKey("email")) {
            entity.setEmployeeEmail(params.get("email"));
        }
        if (params.containsKey("open_id")) {
            entity.setIdentityOpenId(params.get("open_id"));
        }
        // Both the raw list and the extracted ids are stored; e.g.
        // [{"department_id":"D1"},{"department_id":"D2"}] gives departmentIds ["D1","D2"], and
        // unparseable JSON gives "[]".
        if (params.containsKey("department_list")) {
            entity.setDepartmentList(params.get("department_list"));
            // 费控按 departmentIds（部门ID的 JSON 数组）匹配部门范围制度
            entity.setDepartmentIds(objectMapper.valueToTree(extractDepartmentIds(params)).toString());
        }
        if (params.containsKey("role_list")) {
            entity.setRoleList(params.get("role_list"));
        }
        // Unlike the other fields, enterprise id is only overwritten with a non-blank value, so a
        // blank key never clears a stored one.
        if (params.containsKey("enterprise_id")
                && StrUtil.isNotBlank(params.get("enterprise_id"))) {
            entity.setEnterpriseId(params.get("enterprise_id"));
        }
    }

    private EmployeeEntity buildEmployeeFromParams(Map<String, String> params) {
        EmployeeEntity entity = new EmployeeEntity();
        entity.setEmployeeId(params.get("employee_id"));
        entity.setTenantId(tenantId(params));
        entity.setEnterpriseId(params.get("enterprise_id"));
        updateEmployeeFromParams(entity, params);
        return entity;
    }

    /** 从 department_list JSON 提取部门ID列表 */
    private List<String> extractDepartmentIds(Map<String, String> params) {
        String deptListStr = params.get("department_list");
        // Blank or missing input returns an immutable empty list; callers only read the result.
        if (StrUtil.isBlank(deptListStr)) return List.of();
        try {
            // Entries without department_id or with an empty one are skipped, and non-string ids
            // are turned into strings, e.g. 123 becomes "123"; any parse error is logged at debug
            // level and yields an empty list.
            List<Map<String, Object>> deptList = objectMapper.readValue(deptListStr,
                    new TypeReference<List<Map<String, Object>>>() {});
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> d : deptList) {
                Object deptId = d.get("department_id");
                if (deptId != null && !deptId.toString().isEmpty()) {
                    ids.add(deptId.toString());
                }
            }
            return ids;
        } catch (Exception e) {
            log.debug("解析部门列表失败: {}", e.getMessage());
            return List.of();
        }
    }
}
