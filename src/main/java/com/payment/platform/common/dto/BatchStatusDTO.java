/*
 * Request body that applies one status to many ids; validation rejects a null or empty id list.
 */
package com.payment.platform.common.dto;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/**
 * 批量修改状态请求
 */
@Data
public class BatchStatusDTO {

    @NotEmpty(message = "ID列表不能为空")
    private List<Long> ids;

    private String status;
}
