package com.payment.platform.module.system.notice.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 通知公告表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_notice")
public class NoticeEntity extends UserBaseEntity {

    /** 公告标题 */
    private String noticeTitle;

    /** 公告类型 */
    private String noticeType;

    /** 公告内容 */
    private String noticeContent;
}
