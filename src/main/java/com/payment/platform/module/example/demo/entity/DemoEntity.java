package com.payment.platform.module.example.demo.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.UserBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 示例实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("example_demo")
public class DemoEntity extends UserBaseEntity {

    /** 名称 */
    private String name;

    /** 排序（order 为数据库关键字，需加引号） */
    @TableField("\"order\"")
    private Integer order;
}
