package com.payment.platform.module.payment.points.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.points.entity.PointsRecordEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 积分记录Mapper
 */
@Mapper
public interface PointsRecordMapper extends BaseMapper<PointsRecordEntity> {
}
