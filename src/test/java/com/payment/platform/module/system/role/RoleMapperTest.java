package com.payment.platform.module.system.role;

import com.payment.platform.IntegrationTestBase;
import com.payment.platform.module.system.role.mapper.RoleMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** 角色-菜单 / 角色-部门批量插入：多角色 × 多菜单（部门）生成全部行 */
class RoleMapperTest extends IntegrationTestBase {

    @Autowired
    private RoleMapper roleMapper;

    @Test
    void insertsCrossProductOfRolesAndMenusAndDepts() {
        long base = System.nanoTime();
        List<Long> roles = List.of(base, base + 1);
        roleMapper.insertRoleMenus(roles, List.of(1L, 2L, 3L));
        roleMapper.insertRoleDepts(roles, List.of(7L, 8L));
        assertEquals(6, jdbc.queryForObject("SELECT count(*) FROM sys_role_menus WHERE role_id IN (?, ?)",
                Integer.class, base, base + 1));
        assertEquals(4, jdbc.queryForObject("SELECT count(*) FROM sys_role_depts WHERE role_id IN (?, ?)",
                Integer.class, base, base + 1));
        roleMapper.deleteRoleMenusByRoleIds(roles);
        roleMapper.deleteRoleDeptsByRoleIds(roles);
    }
}
