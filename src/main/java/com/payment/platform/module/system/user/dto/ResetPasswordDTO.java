package com.payment.platform.module.system.user.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * 重置用户密码参数
 */
@Data
public class ResetPasswordDTO {

    /** 用户ID */
    @NotNull(message = "用户ID不能为空")
    private Long id;

    /** 新密码 */
    @NotBlank(message = "新密码不能为空")
    private String newPwd;
}
