package com.payment.platform.module.system.log.dto;

import lombok.Data;

/**
 * 系统操作日志查询参数
 */
@Data
public class OperationLogQueryDTO {

    /** 日志类型（1登录 2操作） */
    private Integer type;

    /** 请求路径（模糊） */
    private String requestPath;

    /** 请求方法 */
    private String requestMethod;

    /** 请求IP */
    private String requestIp;

    /** 响应状态码 */
    private Integer responseCode;

    /** 描述（模糊） */
    private String description;

    /** 状态 */
    private String status;

    /** 创建人ID */
    private Long createdId;

    /** 更新人ID */
    private Long updatedId;
}
