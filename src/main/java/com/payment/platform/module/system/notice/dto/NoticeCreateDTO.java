package com.payment.platform.module.system.notice.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 通知公告创建参数
 */
@Data
public class NoticeCreateDTO {

    /** 公告标题 */
    @NotBlank(message = "公告标题不能为空")
    private String noticeTitle;

    /** 公告类型 */
    private String noticeType;

    /** 公告内容 */
    private String noticeContent;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
