package com.payment.platform.module.system.dict.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典数据表实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_data")
public class DictDataEntity extends BaseEntity {

    /** 字典排序 */
    private Integer dictSort;

    /** 字典标签 */
    private String dictLabel;

    /** 字典键值 */
    private String dictValue;

    /** 样式属性（其他样式扩展） */
    private String cssClass;

    /** 表格回显样式 */
    private String listClass;

    /** 是否为默认（true是 false非） */
    private Boolean isDefault;

    /** 字典类型（关联字典类型表的dict_type） */
    private String dictType;

    /** 字典类型ID（关联字典类型表的id） */
    private Long dictTypeId;
}
