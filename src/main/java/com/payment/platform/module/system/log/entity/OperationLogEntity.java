package com.payment.platform.module.system.log.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统操作日志实体类
 * 继承自UserBaseEntity基类，包含日志的基本属性和操作记录信息
 * 用于存储系统操作日志信息，记录用户操作、系统事件等关键信息
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_log")
public class OperationLogEntity extends UserBaseEntity {


    /**
     * 日志类型（1登录 2操作）
     */
    private Integer type;

    /**
     * 请求路径
     */
    private String requestPath;

    /**
     * 请求方法
     */
    private String requestMethod;

    /**
     * 请求参数
     */
    private String requestPayload;

    /**
     * 请求IP
     */
    private String requestIp;

    /**
     * 登录位置
     */
    private String loginLocation;

    /**
     * 操作系统
     */
    private String requestOs;

    /**
     * 浏览器
     */
    private String requestBrowser;

    /**
     * 响应状态码
     */
    private Integer responseCode;

    /**
     * 响应JSON
     */
    private String responseJson;

    /**
     * 处理时间
     */
    private String processTime;

}
