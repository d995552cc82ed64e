package com.payment.platform.module.system.invite.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邀请码表实体（状态：0未使用 1已使用）
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_invitation_code")
public class InvitationCodeEntity extends BaseEntity {

    /** 邀请码 */
    private String code;

    /** 创建人用户ID */
    private Long createdBy;

    /** 使用人用户ID */
    private Long usedBy;

    /** 使用时间 */
    private OffsetDateTime usedTime;
}
