package com.payment.platform.module.system.role.dto;

import com.payment.platform.common.dto.BaseVO;
import com.payment.platform.module.system.menu.dto.MenuVO;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 角色视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RoleVO extends BaseVO {

    /** 角色名称 */
    private String name;

    /** 角色编码 */
    private String code;

    /** 显示排序 */
    private Integer order;

    /** 数据权限范围 */
    private Integer dataScope;

    /** 创建人ID */
    private Long createdId;

    /** 更新人ID */
    private Long updatedId;

    /** 关联菜单 */
    private List<MenuVO> menus;

    /** 关联部门 */
    private List<Map<String, Object>> depts;
}
