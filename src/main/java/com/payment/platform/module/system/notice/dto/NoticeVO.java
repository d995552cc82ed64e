package com.payment.platform.module.system.notice.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通知公告视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class NoticeVO extends BaseVO {

    /** 公告标题 */
    private String noticeTitle;

    /** 公告类型 */
    private String noticeType;

    /** 公告内容 */
    private String noticeContent;

    /** 创建人ID */
    private Long createdId;

    /** 更新人ID */
    private Long updatedId;
}
