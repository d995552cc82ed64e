package com.payment.platform.module.payment.points.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.points.entity.PointsEntity;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 积分账户Mapper
 */
@Mapper
public interface PointsMapper extends BaseMapper<PointsEntity> {

    /**
     * 原子增加积分（SQL 层面加减）
     */
    @Update("UPDATE pay_points SET points = points + #{amount} WHERE id = #{id}")
    int addPointsAtomic(@Param("id") Long id, @Param("amount") BigDecimal amount);

    /**
     * 原子扣减积分（SQL 层面校验余额，避免并发超扣）
     * @return 1=成功，0=余额不足或账户不存在
     */
    @Update("UPDATE pay_points SET points = points - #{amount} WHERE id = #{id} AND points >= #{amount}")
    int deductPointsAtomic(@Param("id") Long id, @Param("amount") BigDecimal amount);
}
