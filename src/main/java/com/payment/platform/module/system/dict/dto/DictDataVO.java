package com.payment.platform.module.system.dict.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典数据视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DictDataVO extends BaseVO {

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

    /** 字典类型 */
    private String dictType;

    /** 字典类型ID */
    private Long dictTypeId;
}
