package com.payment.platform.module.portal.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.payment.platform.common.base.TenantBaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 应用实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("app_portal")
public class ApplicationEntity extends TenantBaseEntity {

  /** 创建人ID */
  @TableField(fill = FieldFill.INSERT)
  private Long createdId;

  /** 修改人ID */
  @TableField(fill = FieldFill.INSERT_UPDATE)
  private Long updatedId;

  /** 应用名称 */
  private String name;

  /** 访问地址 */
  private String accessUrl;

  /** 图标地址 */
  private String iconUrl;
}
