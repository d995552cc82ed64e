package com.payment.platform.module.system.notice.dto;

import lombok.Data;

/**
 * 通知公告查询参数
 */
@Data
public class NoticeQueryDTO {

    /** 公告标题（模糊） */
    private String noticeTitle;

    /** 公告类型 */
    private String noticeType;

    /** 描述（模糊） */
    private String description;

    /** 状态 */
    private String status;

    /** 创建人ID */
    private Long createdId;

    /** 更新人ID */
    private Long updatedId;
}
