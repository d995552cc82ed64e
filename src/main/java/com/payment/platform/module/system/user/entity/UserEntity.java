package com.payment.platform.module.system.user.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user")
public class UserEntity extends UserBaseEntity {

    /** 用户名 */
    private String username;

    /** 密码（BCrypt 哈希） */
    private String password;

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
}
