package com.payment.platform.module.system.user.dto;

import com.payment.platform.common.dto.BaseVO;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户视图对象（不含密码）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserVO extends BaseVO {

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
}
