package com.payment.platform.module.system.dict.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 字典类型创建参数
 */
@Data
public class DictTypeCreateDTO {

    /** 字典名称 */
    @NotBlank(message = "字典名称不能为空")
    private String dictName;

    /** 字典类型 */
    @NotBlank(message = "字典类型不能为空")
    private String dictType;

    /** 状态（0正常 1停用） */
    private String status;

    /** 描述 */
    private String description;
}
