package com.payment.platform.module.payment.account.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.payment.platform.module.payment.account.entity.TransferEntity;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 转账Mapper
 */
@Mapper
public interface TransferMapper extends BaseMapper<TransferEntity> {

    /**
     * 根据条件统计转账金额
     */
    @Select("SELECT COALESCE(SUM(amount), 0) FROM pay_transfer ${ew.customSqlSegment}")
    BigDecimal sumAmount(@Param(Constants.WRAPPER) Wrapper<TransferEntity> wrapper);

    /**
     * 统计全部/今日/近7天的转账金额
     * 返回 Map，key 为：amount_of_all / amount_of_today / amount_of_7days
     */
    @Select("SELECT "
            + " COALESCE(SUM(amount), 0)                     AS amount_of_all, "
            + " COALESCE(SUM(CASE WHEN created_time >= #{weekAgo} THEN amount ELSE 0 END), 0) AS amount_of_7days, "
            + " COALESCE(SUM(CASE WHEN created_time >= #{today} THEN amount ELSE 0 END), 0)   AS amount_of_today "
            + "FROM pay_transfer ${ew.customSqlSegment}")
    Map<String, BigDecimal> statAmounts(@Param("today") OffsetDateTime today,
                                        @Param("weekAgo") OffsetDateTime weekAgo,
                                        @Param(Constants.WRAPPER) Wrapper<TransferEntity> wrapper);
}
