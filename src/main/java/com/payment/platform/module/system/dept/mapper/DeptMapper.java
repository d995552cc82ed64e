/*
 * Gives DeptService the MyBatis-Plus BaseMapper queries over DeptEntity rows.
 */
package com.payment.platform.module.system.dept.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.dept.entity.DeptEntity;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface DeptMapper extends BaseMapper<DeptEntity> {
}
