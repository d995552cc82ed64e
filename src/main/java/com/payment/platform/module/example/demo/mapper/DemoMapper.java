package com.payment.platform.module.example.demo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.example.demo.entity.DemoEntity;

import org.apache.ibatis.annotations.Mapper;

/**
 * Demo Mapper
 * <p>CRUD 由 MyBatis Plus 的 {@link BaseMapper} 提供，无需手写 SQL。</p>
 */
@Mapper
public interface DemoMapper extends BaseMapper<DemoEntity> {
    // 由 BaseMapper 提供 insert / deleteById / updateById / selectById / selectPage 等
}
