package com.payment.platform.module.system.notice.dto;

import lombok.Data;

/**
 * 通知公告更新参数
 */
@Data
public class NoticeUpdateDTO {

    /** 公告ID */
    private Long id;

    /** 公告标题 */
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
