package com.payment.platform.module.generator.dto;

import com.payment.platform.common.dto.BaseVO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 代码生成表视图对象
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GenTableVO extends BaseVO {

    /** 表名称 */
    private String tableName;

    /** 表描述 */
    private String tableComment;

    /** 实体类名称 */
    private String className;

    /** 生成包路径 */
    private String packageName;

    /** 生成模块名 */
    private String moduleName;

    /** 生成业务名 */
    private String businessName;

    /** 生成功能名 */
    private String functionName;
}
