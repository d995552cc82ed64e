package com.payment.platform.module.payment.facetoface.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.payment.facetoface.entity.FacetofaceOrderEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * 当面付申请单 Mapper
 */
@Mapper
public interface FacetofaceOrderMapper extends BaseMapper<FacetofaceOrderEntity> {
}
