package com.payment.platform.module.system.menu.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.menu.entity.MenuEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 菜单 Mapper
 */
@Mapper
public interface MenuMapper extends BaseMapper<MenuEntity> {

    /**
     * 查询用户经由已启用角色获得的已启用菜单的权限标识（去重，不含空值）
     */
    @Select("SELECT DISTINCT m.permission FROM sys_menu m "
            + "INNER JOIN sys_role_menus rm ON rm.menu_id = m.id "
            + "INNER JOIN sys_user_roles ur ON ur.role_id = rm.role_id "
            + "INNER JOIN sys_role r ON r.id = ur.role_id "
            + "WHERE ur.user_id = #{userId} AND r.status = '0' AND m.status = '0' "
            + "AND m.permission IS NOT NULL AND m.permission <> ''")
    List<String> selectPermissionsByUserId(@Param("userId") Long userId);

    /**
     * 查询用户经由已启用角色获得的菜单ID（去重）
     */
    @Select("SELECT DISTINCT rm.menu_id FROM sys_role_menus rm "
            + "INNER JOIN sys_user_roles ur ON ur.role_id = rm.role_id "
            + "INNER JOIN sys_role r ON r.id = ur.role_id "
            + "WHERE ur.user_id = #{userId} AND r.status = '0'")
    List<Long> selectMenuIdsByUserId(@Param("userId") Long userId);
}
