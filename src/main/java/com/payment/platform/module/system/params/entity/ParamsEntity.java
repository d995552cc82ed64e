package com.payment.platform.module.system.params.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 系统参数表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_param")
public class ParamsEntity extends BaseEntity {

    /** 参数名称 */
    private String configName;

    /** 参数键名 */
    private String configKey;

    /** 参数键值 */
    private String configValue;

    /** 是否系统内置 */
    private Boolean configType;
}
