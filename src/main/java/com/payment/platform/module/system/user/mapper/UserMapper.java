package com.payment.platform.module.system.user.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.payment.platform.module.system.user.entity.UserEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 用户 Mapper
 */
@Mapper
public interface UserMapper extends BaseMapper<UserEntity> {

    /** 新增用户角色关联 */
    @Insert("INSERT INTO sys_user_roles (user_id, role_id) VALUES (#{userId}, #{roleId})")
    void insertUserRole(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /** 删除用户的全部角色关联（userIds 不能为空） */
    @Delete("<script>DELETE FROM sys_user_roles WHERE user_id IN "
            + "<foreach collection='userIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    void deleteUserRolesByUserIds(@Param("userIds") List<Long> userIds);

    /** 新增用户岗位关联 */
    @Insert("INSERT INTO sys_user_positions (user_id, position_id) VALUES (#{userId}, #{positionId})")
    void insertUserPosition(@Param("userId") Long userId, @Param("positionId") Long positionId);

    /** 删除用户的全部岗位关联（userIds 不能为空） */
    @Delete("<script>DELETE FROM sys_user_positions WHERE user_id IN "
            + "<foreach collection='userIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></script>")
    void deleteUserPositionsByUserIds(@Param("userIds") List<Long> userIds);
}
