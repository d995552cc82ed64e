package com.payment.platform.module.system.auth.dto;

import lombok.Data;

/**
 * 登录请求
 */
@Data
public class LoginRequest {

    /** 用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 登录类型 */
    private String loginType;

    /** 图形验证码键 */
    private String captchaKey;

    /** 图形验证码 */
    private String captchaCode;
}
