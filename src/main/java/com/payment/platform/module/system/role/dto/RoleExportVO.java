/*
 * One Excel row per role. Column headers come from each ExcelProperty, and the creation time is
 * held as text.
 */
package com.payment.platform.module.system.role.dto;

import com.alibaba.excel.annotation.ExcelProperty;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 角色导出行
 */
@Data
public class RoleExportVO {

    @ExcelProperty("角色编号")
    private Long id;

    @ExcelProperty("角色名称")
    private String name;

    @ExcelProperty("角色编码")
    private String code;

    @ExcelProperty("状态")
    private String status;

    @ExcelProperty("备注")
    private String description;

    /** 以文本导出（Excel 转换器不支持 OffsetDateTime） */
    @ExcelProperty("创建时间")
    private String createdTime;

    /**
     * Accepts an OffsetDateTime and stores its toString text. A null time stays null.
     */
    public void setCreatedTime(OffsetDateTime createdTime) {
        this.createdTime = createdTime != null ? createdTime.toString() : null;
    }
}
