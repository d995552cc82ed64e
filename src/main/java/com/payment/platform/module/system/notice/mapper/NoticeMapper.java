/*
 * Gives NoticeEntity the inherited MyBatis-Plus CRUD and wrapper queries that NoticeService uses.
 */
package com.payment.platform.module.system.notice.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.notice.entity.NoticeEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NoticeMapper extends BaseMapper<NoticeEntity> {
}
