/*
 * Manages platform tenants: paged search, detail lookup, creation with an initial admin account,
 * update, guarded deletion and bulk status changes. Tenant rows go through TenantMapper, while
 * user rows and role links go through UserMapper. The system tenant is protected from code
 * changes, disabling and deletion. Create, update and delete are transactional, so an exception
 * thrown partway, such as a clashing admin username, also undoes the tenant row written earlier in
 * that call.
 */
package com.payment.platform.module.system.tenant.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.system.tenant.dto.TenantCreateDTO;
import com.payment.platform.module.system.tenant.dto.TenantQueryDTO;
import com.payment.platform.module.system.tenant.dto.TenantUpdateDTO;
import com.payment.platform.module.system.tenant.dto.TenantVO;
import com.payment.platform.module.system.tenant.entity.TenantEntity;
import com.payment.platform.module.system.tenant.mapper.TenantMapper;
import com.payment.platform.module.system.tenant.tools.TenantConstants;
import com.payment.platform.module.system.user.entity.UserEntity;
import com.payment.platform.module.system.user.mapper.UserMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TenantService {

    private final TenantMapper tenantMapper;
    private final UserMapper userMapper;
    /**
     * Hashes the generated admin password before storage; only the raw value leaves this class, in
     * the create response.
     */
    private final PasswordEncoder passwordEncoder;

    // ==================== 详情 ====================

    public TenantVO getDetail(Long id) {
        TenantEntity e = tenantMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "租户不存在");
        return toVO(e);
    }

    // ==================== 分页列表 ====================

    public PageResult<TenantVO> getPage(int pageNo, int pageSize, TenantQueryDTO query) {
        LambdaQueryWrapper<TenantEntity> w = buildQuery(query);
        // Ordering by id keeps page boundaries stable between requests; pageNo is the 1-based page
        // number MyBatis-Plus expects.
        w.orderByAsc(TenantEntity::getId);
        Page<TenantEntity> page = new Page<>(pageNo, pageSize);
        Page<TenantEntity> result = tenantMapper.selectPage(page, w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    // ==================== 创建 ====================

    @Transactional
    public TenantVO create(TenantCreateDTO dto) {
        // Name and code are checked separately so the error says which one clashed.
        if (tenantMapper.exists(new LambdaQueryWrapper<TenantEntity>()
                .eq(TenantEntity::getName, dto.getName()))) {
            throw new BusinessException(400, "创建失败，名称已存在");
        }
        if (tenantMapper.exists(new LambdaQueryWrapper<TenantEntity>()
                .eq(TenantEntity::getCode, dto.getCode()))) {
            throw new BusinessException(400, "创建失败，编码已存在");
        }

        // The id is filled in by insert, and the log line and the admin user both depend on it.
        TenantEntity entity = BeanUtil.copyProperties(dto, TenantEntity.class);
        tenantMapper.insert(entity);
        log.info("创建租户成功: {}，编码: {}, ID: {}", entity.getName(), entity.getCode(), entity.getId());

        // 为新租户创建初始管理员用户，其随机初始密码只在本次应答中给出
        String adminPassword = createTenantAdminUser(entity);

        // Re-reads the stored row rather than reusing the entity, then attaches the password that
        // exists in plain form only here.
        TenantVO vo = toVO(tenantMapper.selectById(entity.getId()));
        vo.setAdminPassword(adminPassword);
        return vo;
    }

    /**
     * Creates the tenant's first user, named after the tenant code, storing only the encoded
     * password and returning the raw one. For example, tenant code "acme" gets username "acme" and
     * a 16-character random password. It runs inside create's transaction, so any exception it
     * throws also undoes the tenant insert.
     */
    private String createTenantAdminUser(TenantEntity tenant) {
        String rawPassword = IdUtil.nanoId(16);
        String username = tenant.getCode();

        // 检查用户名是否已存在
        Long existCount = userMapper.selectCount(new LambdaQueryWrapper<UserEntity>()
                .eq(UserEntity::getUsername, username));
        // The lookup has no tenant filter, so a code that is already a username in any tenant
        // blocks creation.
        if (existCount > 0) {
            throw new BusinessException(400, "初始管理员用户名已存在: " + username + "，请更换租户编码后重试");
        }

        UserEntity admin = new UserEntity();
        admin.setUsername(username);
        admin.setMobile(tenant.getCode());
        admin.setPassword(passwordEncoder.encode(rawPassword));
        admin.setName(tenant.getName() + "管理员");
        admin.setTenantId(tenant.getId());
        // "0" equals STATUS_ENABLED, so the admin starts enabled.
        admin.setStatus("0");
        admin.setIsSuperuser(false);
        log.info("为租户[{}]创建初始管理员数据: username={}",tenant.getName(),username);

        // Failures in either insert, including the role link, are logged and rethrown as one 500
        // business error, which also rolls back the transaction.
        try {
            userMapper.insert(admin);
            // 分配租户管理员角色（默认租户管理员角色 id=2）
            userMapper.insertUserRole(admin.getId(), TenantConstants.DEFAULT_ADMIN_ROLE_ID);
        } catch (Exception e) {
            log.error("为租户[{}]创建初始管理员失败: {}", tenant.getName(), e.toString());
            throw new BusinessException(500, "创建租户初始管理员失败");
        }
        log.info("为租户[{}]创建初始管理员成功，用户名: {}", tenant.getName(), username);
        return rawPassword;
    }

    // ==================== 更新 ====================

    @Transactional
    public TenantVO update(TenantUpdateDTO dto) {
        TenantEntity exist = tenantMapper.selectById(dto.getId());
        if (exist == null) throw new BusinessException(404, "租户不存在");

        // For the system tenant a null code counts as unchanged; only a different code or a
        // disable request is rejected.
        if (TenantConstants.SYSTEM_TENANT_ID.equals(dto.getId())) {
            if (dto.getCode() != null && !dto.getCode().equals(exist.getCode())) {
                throw new BusinessException(400, "系统租户编码不可修改");
            }
            if (TenantConstants.STATUS_DISABLED.equals(dto.getStatus())) {
                throw new BusinessException(400, "系统租户不允许禁用");
            }
        }

        // Uniqueness is checked only when the value changes, so resubmitting a tenant's own name
        // does not collide with itself. Example: renaming tenant 5 from "A" to "B" fails only if
        // another row already has "B".
        if (StrUtil.isNotBlank(dto.getName()) && !dto.getName().equals(exist.getName())) {
            if (tenantMapper.exists(new LambdaQueryWrapper<TenantEntity>()
                    .eq(TenantEntity::getName, dto.getName()))) {
                throw new BusinessException(400, "更新失败，名称重复");
            }
        }
        if (StrUtil.isNotBlank(dto.getCode()) && !dto.getCode().equals(exist.getCode())) {
            if (tenantMapper.exists(new LambdaQueryWrapper<TenantEntity>()
                    .eq(TenantEntity::getCode, dto.getCode()))) {
                throw new BusinessException(400, "更新失败，编码重复");
            }
        }

        // Copies same-named DTO properties onto the loaded entity, skipping id so the key of the
        // loaded row stays as it is.
        BeanUtil.copyProperties(dto, exist, "id");
        tenantMapper.updateById(exist);
        return toVO(tenantMapper.selectById(dto.getId()));
    }

    // ==================== 删除 ====================

    @Transactional
    public void delete(List<Long> ids) {
        if (ids.isEmpty()) throw new BusinessException(400, "删除失败，删除对象不能为空");
        if (ids.contains(TenantConstants.SYSTEM_TENANT_ID)) {
            throw new BusinessException(400, "系统租户不允许删除");
        }

        // Every id is validated before anything is deleted, so one tenant with remaining users
        // aborts the batch. Example: ids [3, 4] where tenant 4 still has a user throws naming ID=4
        // and deletes neither.
        for (Long tid : ids) {
            if (TenantConstants.SYSTEM_TENANT_ID.equals(tid)) {
                throw new BusinessException(400, "系统租户不允许删除");
            }
            TenantEntity e = tenantMapper.selectById(tid);
            // Unknown ids are skipped here but still passed to the batch delete, where they remove
            // nothing.
            if (e == null) continue;

            List<String> reasons = new ArrayList<>();
            // Tenants made by create always have their admin user, so such a tenant can be deleted
            // only after that user is gone.
            if (userMapper.selectCount(new LambdaQueryWrapper<UserEntity>()
                    .eq(UserEntity::getTenantId, tid)) > 0) {
                reasons.add("用户");
            }


            if (!reasons.isEmpty()) {
                throw new BusinessException(400,
                        "租户 ID=" + tid + " 下仍有关联数据（" + String.join(",", reasons) + "），请先清理后再删除");
            }
        }
        tenantMapper.deleteBatchIds(ids);
    }

    // ==================== 批量启用/禁用 ====================

    public void batchSetStatus(List<Long> ids, String status) {
        // Only disabling is blocked for the system tenant; enabling it, or any other status value,
        // goes through.
        if (TenantConstants.STATUS_DISABLED.equals(status) && ids.contains(TenantConstants.SYSTEM_TENANT_ID)) {
            throw new BusinessException(400, "系统租户不允许禁用");
        }
        // Each id gets its own update through an entity holding only id and status; ids without a
        // row update nothing and raise no error.
        for (Long id : ids) {
            TenantEntity e = new TenantEntity();
            e.setId(id);
            e.setStatus(status);
            tenantMapper.updateById(e);
        }
    }

    // ==================== 辅助方法 ====================

    private LambdaQueryWrapper<TenantEntity> buildQuery(TenantQueryDTO q) {
        LambdaQueryWrapper<TenantEntity> w = new LambdaQueryWrapper<>();
        // A null query yields an empty wrapper, so every tenant matches.
        if (q == null) return w;
        // Name and code use substring matching and status must match exactly; blank values add no
        // condition.
        if (StrUtil.isNotBlank(q.getName())) w.like(TenantEntity::getName, q.getName());
        if (StrUtil.isNotBlank(q.getCode())) w.like(TenantEntity::getCode, q.getCode());
        if (StrUtil.isNotBlank(q.getStatus())) w.eq(TenantEntity::getStatus, q.getStatus());
        return w;
    }

    private TenantVO toVO(TenantEntity e) {
        return BeanUtil.copyProperties(e, TenantVO.class);
    }
}
