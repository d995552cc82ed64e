package com.payment.platform.module.system.dict.dto;

import lombok.Data;

/**
 * 字典类型查询参数
 */
@Data
public class DictTypeQueryDTO {

    /** 字典名称（模糊） */
    private String dictName;

    /** 字典类型 */
    private String dictType;

    /** 状态 */
    private String status;
}
