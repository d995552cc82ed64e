package com.payment.platform.module.system.menu.dto;

import com.payment.platform.common.dto.BaseVO;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 菜单视图对象（树节点）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MenuVO extends BaseVO {

    /** 菜单名称 */
    private String name;

    /** 菜单类型（1目录 2菜单 3按钮 4外链） */
    private Integer type;

    /** 显示排序 */
    private Integer order;

    /** 权限标识 */
    private String permission;

    /** 菜单图标 */
    private String icon;

    /** 路由名称 */
    private String routeName;

    /** 路由路径（外链时为链接地址） */
    private String routePath;

    /** 组件路径 */
    private String componentPath;

    /** 重定向地址 */
    private String redirect;

    /** 是否隐藏 */
    private Boolean hidden;

    /** 是否缓存 */
    private Boolean keepAlive;

    /** 是否始终显示 */
    private Boolean alwaysShow;

    /** 菜单标题 */
    private String title;

    /** 路由参数（[{"key":..., "value":...}]） */
    private List<Map<String, String>> params;

    /** 是否固定标签页 */
    private Boolean affix;

    /** 父级菜单ID */
    private Long parentId;

    /** 父级菜单名称 */
    private String parentName;

    /** 子菜单 */
    private List<MenuVO> children;
}
