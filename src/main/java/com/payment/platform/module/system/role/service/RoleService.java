/*
 * Manages roles through RoleMapper. The list, page and detail reads map entities to RoleVO. Create
 * and update check that name and code are unique before writing. setPermission replaces the menu
 * links, department links and data scope of a set of roles. Methods marked @Transactional run
 * their checks and statements in one transaction, so an exception thrown part way rolls back
 * earlier writes. Every returned RoleVO carries empty menu and dept lists, and exportRoles builds
 * an Excel file in memory.
 */
package com.payment.platform.module.system.role.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcel;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.system.role.dto.RoleCreateDTO;
import com.payment.platform.module.system.role.dto.RoleExportVO;
import com.payment.platform.module.system.role.dto.RoleUpdateDTO;
import com.payment.platform.module.system.role.dto.RoleVO;
import com.payment.platform.module.system.role.entity.RoleEntity;
import com.payment.platform.module.system.role.mapper.RoleMapper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RoleService {

    private final RoleMapper roleMapper;

    public RoleVO getDetail(Long id) {
        return toVO(requireRole(id));
    }

    public List<RoleVO> getList(String name) {
        LambdaQueryWrapper<RoleEntity> w = new LambdaQueryWrapper<>();
        // A null or blank name adds no filter and returns every role. Otherwise the name is
        // matched with LIKE, and results are always sorted by the order field ascending.
        if (StrUtil.isNotBlank(name)) w.like(RoleEntity::getName, name);
        w.orderByAsc(RoleEntity::getOrder);
        return roleMapper.selectList(w).stream().map(this::toVO).collect(Collectors.toList());
    }

    public PageResult<RoleVO> getPage(int pageNo, int pageSize, String name) {
        LambdaQueryWrapper<RoleEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(name)) w.like(RoleEntity::getName, name);
        w.orderByAsc(RoleEntity::getOrder);
        // pageNo and pageSize are passed through as given. The PageResult echoes them back with
        // the total reported by the paged query.
        Page<RoleEntity> p = new Page<>(pageNo, pageSize);
        Page<RoleEntity> r = roleMapper.selectPage(p, w);
        return PageResult.of(pageNo, pageSize, r.getTotal(),
                r.getRecords().stream().map(this::toVO).collect(Collectors.toList()));
    }

    @Transactional
    public RoleVO create(RoleCreateDTO dto) {
        String name = dto.getName();
        if (roleMapper.exists(new LambdaQueryWrapper<RoleEntity>().eq(RoleEntity::getName, name)))
            throw new BusinessException(400, "创建失败，该角色已存在");
        // A null code skips the code check, so several roles can be created without a code.
        String code = dto.getCode();
        if (code != null && roleMapper.exists(new LambdaQueryWrapper<RoleEntity>().eq(RoleEntity::getCode, code)))
            throw new BusinessException(400, "创建失败，编码已存在");

        // The id is assigned during insert, and the row is then read back so the result reflects
        // what was stored rather than the DTO.
        RoleEntity e = BeanUtil.copyProperties(dto, RoleEntity.class);
        roleMapper.insert(e);
        return toVO(roleMapper.selectById(e.getId()));
    }

    @Transactional
    public RoleVO update(Long id, RoleUpdateDTO dto) {
        RoleEntity role = requireRole(id);
        String name = dto.getName();
        // Only a non-null name that differs from the stored one is checked. The id comparison
        // still lets a role keep its own name.
        if (name != null && !name.equals(role.getName())) {
            RoleEntity exist = roleMapper.selectOne(
                    new LambdaQueryWrapper<RoleEntity>().eq(RoleEntity::getName, name)
            );
            if (exist != null && !exist.getId().equals(id))
                throw new BusinessException(400, "更新失败，角色名称重复");
        }
        String code = dto.getCode();
        if (code != null && !code.equals(role.getCode())) {
            RoleEntity exist = roleMapper.selectOne(
                    new LambdaQueryWrapper<RoleEntity>().eq(RoleEntity::getCode, code)
            );
            if (exist != null && !exist.getId().equals(id))
                throw new BusinessException(400, "更新失败，角色编码已存在");
        }

        // Under MyBatis-Plus's default update strategy, updateById skips null fields, so fields
        // left null in the DTO keep their stored values.
        RoleEntity e = BeanUtil.copyProperties(dto, RoleEntity.class);
        e.setId(id);
        roleMapper.updateById(e);
        return toVO(roleMapper.selectById(id));
    }

    @Transactional
    public void delete(List<Long> ids) {
        // An empty list is rejected. Every id must exist, so one missing id throws 404 before any
        // row is deleted.
        if (ids.isEmpty()) throw new BusinessException(400, "删除失败，删除对象不能为空");
        for (Long id : ids) requireRole(id);
        roleMapper.deleteBatchIds(ids);
    }

    @Transactional
    public void setPermission(List<Long> roleIds, List<Long> menuIds, List<Long> deptIds, int dataScope) {
        // Existing menu links are always cleared first, so an empty menuIds leaves the roles with
        // no menus. For example, roles [1, 2] and menus [10, 11, 12] insert 6 rows.
        roleMapper.deleteRoleMenusByRoleIds(roleIds);
        if (!menuIds.isEmpty()) roleMapper.insertRoleMenus(roleIds, menuIds);

        for (Long roleId : roleIds) {
            // The new entity has only id and dataScope set. Because null fields are skipped,
            // updateById changes only the data scope of each role.
            RoleEntity e = new RoleEntity();
            e.setId(roleId);
            e.setDataScope(dataScope);
            roleMapper.updateById(e);
        }

        // Department links are always cleared and are re-added only when dataScope is 5 and
        // deptIds is non-empty. Setting any other scope therefore drops them.
        roleMapper.deleteRoleDeptsByRoleIds(roleIds);
        // departments are only stored for the custom data scope (5)
        if (dataScope == 5 && !deptIds.isEmpty()) {
            roleMapper.insertRoleDepts(roleIds, deptIds);
        }
    }

    public void batchSetStatus(List<Long> ids, String status) {
        // Each id gets its own update statement. updateById's row count is not checked, so an id
        // that matches no role is passed over silently.
        for (Long id : ids) {
            RoleEntity e = new RoleEntity();
            e.setId(id);
            e.setStatus(status);
            roleMapper.updateById(e);
        }
    }

    public byte[] exportRoles(Map<String, Object> body) {
        // selectList(null) reads every role with no filter or ordering. The rows are mapped field
        // by field into RoleExportVO and written as one sheet into a memory buffer, whose bytes
        // are returned.
        List<RoleEntity> roles = roleMapper.selectList(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out, RoleExportVO.class).sheet("角色").doWrite(
                roles.stream().map(r -> {
                    RoleExportVO vo = new RoleExportVO();
                    vo.setId(r.getId());
                    vo.setName(r.getName());
                    vo.setCode(r.getCode());
                    vo.setStatus(r.getStatus());
                    vo.setDescription(r.getDescription());
                    vo.setCreatedTime(r.getCreatedTime());
                    return vo;
                }).toList()
        );
        return out.toByteArray();
    }

    /**
     * Shared existence check: returns the stored role or throws a 404 BusinessException.
     */
    private RoleEntity requireRole(Long id) {
        RoleEntity e = roleMapper.selectById(id);
        if (e == null) throw new BusinessException(404, "角色不存在");
        return e;
    }

    private RoleVO toVO(RoleEntity r) {
        RoleVO vo = BeanUtil.copyProperties(r, RoleVO.class);
        // Menus and departments are set to empty lists whatever links are stored, so callers never
        // see link data from these VOs.
        vo.setMenus(List.of());
        vo.setDepts(List.of());
        return vo;
    }
}
