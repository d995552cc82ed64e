package com.payment.platform.module.system.position.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.position.entity.PositionEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 岗位 Mapper
 */
@Mapper
public interface PositionMapper extends BaseMapper<PositionEntity> {

    /**
     * 查询用户关联的岗位
     */
    @Select("SELECT p.* FROM sys_position p INNER JOIN sys_user_positions up ON up.position_id = p.id "
            + "WHERE up.user_id = #{userId} ORDER BY p.id")
    List<PositionEntity> selectByUserId(@Param("userId") Long userId);
}
