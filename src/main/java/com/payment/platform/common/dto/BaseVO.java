/*
 * Common response fields matching BaseEntity's id, uuid, status, description and timestamps, for
 * view objects to extend.
 */
package com.payment.platform.common.dto;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * 视图对象基类
 */
@Data
public class BaseVO {

    private Long id;

    private String uuid;

    private String status;

    private String description;

    private OffsetDateTime createdTime;

    private OffsetDateTime updatedTime;
}
