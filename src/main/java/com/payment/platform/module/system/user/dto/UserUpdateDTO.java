package com.payment.platform.module.system.user.dto;

import java.util.List;

import lombok.Data;

/**
 * 用户更新参数（密码不在此更新）
 */
@Data
public class UserUpdateDTO {

    /** 用户名 */
    private String username;

    /** 密码 */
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
    /** 部门ID */
    private Long deptId;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;

    /** 角色ID列表 */
    private List<Long> roleIds;

    /** 岗位ID列表 */
    private List<Long> positionIds;
}
