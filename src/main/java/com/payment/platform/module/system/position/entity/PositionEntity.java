package com.payment.platform.module.system.position.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 岗位表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_position")
public class PositionEntity extends BaseEntity {

    /** 岗位名称 */
    private String name;
}
