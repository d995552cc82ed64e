/*
 * Adds two hand-written SQL statements to the generic MyBatis-Plus CRUD mapper for the
 * sys_invitation_code table, where status '0' marks an unused code and '1' a used one.
 */
package com.payment.platform.module.system.invite.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.invite.entity.InvitationCodeEntity;

import java.time.OffsetDateTime;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 邀请码 Mapper
 */
@Mapper
public interface InvitationCodeMapper extends BaseMapper<InvitationCodeEntity> {

    /**
     * Looks a code up by exact match and returns null when no row has it. The service reads that
     * null as "code free" when generating and as "code invalid" when validating.
     */
    @Select("SELECT * FROM sys_invitation_code WHERE code = #{code}")
    InvitationCodeEntity selectByCode(@Param("code") String code);

    /**
     * 原子抢占邀请码：仅当状态仍为未使用时更新，返回受影响行数（0=未抢占成功）
     */
    @Update("UPDATE sys_invitation_code SET status = '1', used_by = #{userId}, used_time = #{usedTime} " +
            "WHERE code = #{code} AND status = '0'")
    int claimCode(@Param("code") String code,
                  @Param("userId") Long userId,
                  @Param("usedTime") OffsetDateTime usedTime);
}
