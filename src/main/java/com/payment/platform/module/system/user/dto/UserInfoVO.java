/*
 * Response shape for a user. It combines flat user columns with nested lightweight views of the
 * department, tenant, roles, positions and the creating and updating users, plus permission
 * strings and a menu tree. The nested static classes are plain Lombok data holders and carry only
 * a few fields each. MenuNode refers to itself through children to form the tree, and parentId
 * points at another node's id. The flat deptId and deptName fields sit beside the nested dept
 * object, and createdId and updatedId sit beside createdBy and updatedBy.
 */
package com.payment.platform.module.system.user.dto;

import com.payment.platform.common.dto.BaseVO;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户详情视图对象（含角色、岗位、部门、租户，当前用户另含权限与菜单树）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserInfoVO extends BaseVO {

    /** 用户名 */
    private String username;

    /** 昵称 */
    private String name;

    /** 手机号 */
    private String mobile;

    /** 邮箱 */
    private String email;

    /** 性别（0未知 1男 2女） */
    private String gender;

    /** 头像地址 */
    private String avatar;

    /** 是否超级管理员 */
    private Boolean isSuperuser;

    /** 最后登录时间 */
    private OffsetDateTime lastLogin;

    /** 部门ID */
    private Long deptId;

    /** 租户ID */
    private Long tenantId;

    /** 创建人ID */
    private Long createdId;

    /** 更新人ID */
    private Long updatedId;

    /** 部门名称 */
    private String deptName;

    /** 部门 */
    private DeptInfo dept;

    /** 租户 */
    private TenantInfo tenant;

    /** 角色 */
    private List<RoleInfo> roles;

    /** 岗位 */
    private List<PositionInfo> positions;

    /** 创建人 */
    private SimpleUserInfo createdBy;

    /** 更新人 */
    private SimpleUserInfo updatedBy;

    /** 权限标识 */
    private List<String> permissions;

    /** 菜单树 */
    private List<MenuNode> menus;

    /**
     * 菜单树节点
     */
    @Data
    public static class MenuNode {
        /**
         * Node id. Other nodes point at it through parentId, and children holds the nodes below
         * it, so a tree of any depth serializes recursively.
         */
        private Long id;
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
        /** 路由路径 */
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
        /** 路由参数 */
        private List<Map<String, String>> params;
        /** 是否固定标签页 */
        private Boolean affix;
        /** 父级菜单ID */
        private Long parentId;
        /** 状态 */
        private String status;
        /** 描述 */
        private String description;
        /** 子菜单 */
        private List<MenuNode> children;
    }

    /**
     * 角色信息
     */
    @Data
    public static class RoleInfo {
        /**
         * Role id. The role is reduced to name, code, data scope, status and description.
         */
        private Long id;
        /** 角色名称 */
        private String name;
        /** 角色编码 */
        private String code;
        /** 数据权限范围 */
        private Integer dataScope;
        /** 状态 */
        private String status;
        /** 描述 */
        private String description;
    }

    /**
     * 岗位信息
     */
    @Data
    public static class PositionInfo {
        /**
         * Position id. Only the id and name are carried.
         */
        private Long id;
        /** 岗位名称 */
        private String name;
    }

    /**
     * 部门信息
     */
    @Data
    public static class DeptInfo {
        /**
         * Department id, paired with the department name only.
         */
        private Long id;
        /** 部门名称 */
        private String name;
    }

    /**
     * 租户信息
     */
    @Data
    public static class TenantInfo {
        /**
         * Tenant id, given with the tenant's name and code.
         */
        private Long id;
        /** 租户名称 */
        private String name;
        /** 租户编码 */
        private String code;
    }

    /**
     * 用户简要信息（创建人/更新人）
     */
    @Data
    public static class SimpleUserInfo {
        /**
         * Id of the user who created or last updated the record. createdBy and updatedBy each hold
         * one of these objects.
         */
        private Long id;
        /** 昵称 */
        private String name;
        /** 用户名 */
        private String username;
    }
}
