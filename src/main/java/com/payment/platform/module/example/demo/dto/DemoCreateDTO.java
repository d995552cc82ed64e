package com.payment.platform.module.example.demo.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * 示例新增/修改参数
 */
@Data
public class DemoCreateDTO {

    /** 名称 */
    @NotBlank(message = "名称不能为空")
    @Size(max = 64, message = "名称长度不能超过64个字符")
    private String name;

    /** 排序 */
    private Integer order;

    /** 状态 */
    private String status;

    /** 描述 */
    private String description;
}
