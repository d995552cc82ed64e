package com.payment.platform.module.system.dict.dto;

import lombok.Data;

/**
 * 字典类型更新参数
 */
@Data
public class DictTypeUpdateDTO {

    /** 字典类型ID */
    private Long id;

    /** 字典名称（不可修改，需与原值一致） */
    private String dictName;

    /** 字典类型 */
    private String dictType;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
