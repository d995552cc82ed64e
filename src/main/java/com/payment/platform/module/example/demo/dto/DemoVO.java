package com.payment.platform.module.example.demo.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 示例视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DemoVO extends BaseVO {

    /** 名称 */
    private String name;

    /** 排序 */
    private Integer order;
}
