package com.payment.platform.module.system.user.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 修改当前用户密码参数
 */
@Data
public class ChangePasswordDTO {

    /** 原密码 */
    @NotBlank(message = "原密码不能为空")
    private String oldPwd;

    /** 新密码 */
    @NotBlank(message = "新密码不能为空")
    private String newPwd;
}
