package com.payment.platform.module.monitor.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 在线用户视图对象
 * <p>由 Token 中的会话信息解析而来，JSON 输出为 snake_case（如 session_id）</p>
 */
@Data
public class OnlineUserVO {

    /** 会话ID（踢人下线时以 session_id 回传） */
    private String sessionId;

    /** 用户名 */
    private String username;

    /** 登录IP */
    private String ip;

    /** 登录地点 */
    private String location;

    /** 操作系统 */
    private String os;

    /** 浏览器 */
    private String browser;

    /** 登录时间 */
    private LocalDateTime loginTime;
}
