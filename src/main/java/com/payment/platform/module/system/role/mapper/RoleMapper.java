/*
 * Stores roles and their links to menus and departments. Besides the inherited single-table
 * operations, it adds a read that joins through the user-role table, and bulk delete and insert
 * statements on the role-menu and role-dept link tables. RoleService calls each delete before the
 * matching insert, so together they replace the whole link set of the given roles.
 */
package com.payment.platform.module.system.role.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.role.entity.RoleEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface RoleMapper extends BaseMapper<RoleEntity> {

    /**
     * tenantLine = "true" tells the MyBatis-Plus tenant interceptor not to add its tenant
     * condition here, so the user's roles are found through the join table alone.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT r.* FROM sys_role r INNER JOIN sys_user_roles ur ON ur.role_id = r.id WHERE ur.user_id = #{userId}")
    List<RoleEntity> selectByUserId(Long userId);

    /**
     * The foreach renders roleIds as a parenthesised IN list, so every link row of every given
     * role is removed in one statement.
     */
    @Delete("<script>DELETE FROM sys_role_menus WHERE role_id IN <foreach collection='roleIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    void deleteRoleMenusByRoleIds(List<Long> roleIds);

    /**
     * Inserts the cross product of roles and menus: 2 roles and 3 menus give 6 rows.
     */
    @Insert("<script>INSERT INTO sys_role_menus (role_id, menu_id) VALUES " +
            "<foreach collection='roleIds' item='roleId' separator=','>" +
            "<foreach collection='menuIds' item='menuId' separator=','>(#{roleId}, #{menuId})</foreach>" +
            "</foreach></script>")
    void insertRoleMenus(List<Long> roleIds, List<Long> menuIds);

    @Delete("<script>DELETE FROM sys_role_depts WHERE role_id IN <foreach collection='roleIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    void deleteRoleDeptsByRoleIds(List<Long> roleIds);

    /**
     * Works like insertRoleMenus: each roleId is paired with each deptId in one multi-row VALUES
     * list, so 2 roles and 4 departments give 8 rows.
     */
    @Insert("<script>INSERT INTO sys_role_depts (role_id, dept_id) VALUES " +
            "<foreach collection='roleIds' item='roleId' separator=','>" +
            "<foreach collection='deptIds' item='deptId' separator=','>(#{roleId}, #{deptId})</foreach>" +
            "</foreach></script>")
    void insertRoleDepts(List<Long> roleIds, List<Long> deptIds);
}
