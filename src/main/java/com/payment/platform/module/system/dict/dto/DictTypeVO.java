package com.payment.platform.module.system.dict.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典类型视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DictTypeVO extends BaseVO {

    /** 字典名称 */
    private String dictName;

    /** 字典类型 */
    private String dictType;
}
