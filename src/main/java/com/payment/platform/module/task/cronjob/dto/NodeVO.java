/*
 * Carries a scheduling node's fields back to clients on top of BaseVO; Lombok generates the
 * accessors, and equality also compares the BaseVO fields because callSuper is set.
 */
package com.payment.platform.module.task.cronjob.dto;

import com.payment.platform.common.dto.BaseVO;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class NodeVO extends BaseVO {
    private String name;
    private String code;
    private String jobstore;
    private String executor;
    private String trigger;
    private String triggerArgs;
    private String func;
    private String args;
    private String kwargs;
    private Boolean coalesce;
    private Integer maxInstances;
    private String startDate;
    private String endDate;
}
