package com.payment.platform.common.base;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户操作基础实体类
 * <p>
 * 继承自BaseEntity，增加创建人和更新人字段
 * 用于需要记录操作人信息的业务实体
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class UserBaseEntity extends BaseEntity {

    /**
     * 创建人ID
     * <p>
     * 记录实体创建时的操作用户ID
     * 在插入时自动填充，不参与更新
     */
    @TableField(fill = FieldFill.INSERT)
    private Long createdId;

    /**
     * 更新人ID
     * <p>
     * 记录实体最后更新时的操作用户ID
     * 在插入和更新时都会自动填充
     */
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Long updatedId;
}
