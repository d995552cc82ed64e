package com.payment.platform.module.system.menu.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 菜单创建参数
 */
@Data
public class MenuCreateDTO {

    /** 菜单名称 */
    @NotBlank(message = "菜单名称不能为空")
    private String name;

    /** 菜单类型（1目录 2菜单 3按钮 4外链） */
    @NotNull(message = "菜单类型不能为空")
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

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
