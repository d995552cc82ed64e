package com.payment.platform.module.generator.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 代码生成表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("gen_table")
public class GenTableEntity extends UserBaseEntity {

    /** 表名称 */
    private String tableName;

    /** 表描述 */
    private String tableComment;

    /** 实体类名称（不含 Entity 后缀） */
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
