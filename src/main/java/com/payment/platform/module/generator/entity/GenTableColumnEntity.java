package com.payment.platform.module.generator.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字段信息表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("gen_table_column")
public class GenTableColumnEntity extends UserBaseEntity {

    /** 字段名称 */
    private String columnName;

    /** 字段说明 */
    private String columnComment;

    /** 字段类型 */
    private String columnType;

    /** 字段长度 */
    private String columnLength;

    /** 字段默认值 */
    private String columnDefault;

    /** 是否主键：True=是，False=否 */
    private Boolean isPk;

    /** 是否自增：True=是，False=否 */
    private Boolean isIncrement;

    /** 是否可为空：True=是，False=否 */
    private Boolean isNullable;

    /** 是否唯一：True=是，False=否 */
    private Boolean isUnique;

    /** Python字段类型 */
    private String pythonType;

    /** Python字段名 */
    private String pythonField;

    /** 是否插入字段：True=是，False=否 */
    private Boolean isInsert;

    /** 是否编辑字段：True=是，False=否 */
    private Boolean isEdit;

    /** 是否列表字段：True=是，False=否 */
    private Boolean isList;

    /** 是否查询字段：True=是，False=否 */
    private Boolean isQuery;

    /** 查询方式 */
    private String queryType;

    /** 显示类型 */
    private String htmlType;

    /** 字典类型 */
    private String dictType;

    /** 排序 */
    private Integer sort;

    /** 表ID */
    private Long tableId;
}
