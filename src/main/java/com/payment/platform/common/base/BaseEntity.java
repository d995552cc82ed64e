package com.payment.platform.common.base;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 基础实体类：主键、UUID、状态、描述与创建/更新时间
 */
@Data
public abstract class BaseEntity {

    /** 主键（数据库自增） */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 全局唯一标识 */
    private String uuid;

    /** 状态 */
    private String status;

    /** 描述 */
    private String description;

    /** 创建时间（插入时自动填充） */
    @TableField(fill = FieldFill.INSERT)
    private OffsetDateTime createdTime;

    /** 更新时间（插入和更新时自动填充） */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private OffsetDateTime updatedTime;
}
