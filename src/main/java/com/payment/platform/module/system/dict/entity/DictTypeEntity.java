package com.payment.platform.module.system.dict.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典类型表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_type")
public class DictTypeEntity extends BaseEntity {

    /** 字典名称 */
    private String dictName;

    /** 字典类型 */
    private String dictType;
}
