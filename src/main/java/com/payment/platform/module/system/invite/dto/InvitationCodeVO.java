package com.payment.platform.module.system.invite.dto;

import com.payment.platform.common.dto.BaseVO;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 邀请码视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class InvitationCodeVO extends BaseVO {

    /** 邀请码 */
    private String code;

    /** 创建人用户名 */
    private String createdBy;

    /** 使用人用户名 */
    private String usedBy;

    /** 使用时间 */
    private OffsetDateTime usedTime;
}
