/*
 * Maps one row of the pay_employee table through MyBatis-Plus, with Lombok generating accessors
 * plus equals and hashCode that also compare the inherited base-entity fields. Fields marked with
 * JsonRawValue hold JSON text that Jackson writes into responses verbatim rather than as quoted
 * strings.
 */
package com.payment.platform.module.payment.employee.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonRawValue;
import com.payment.platform.common.base.PaymentEnterpriseBaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * (pay_employee)实体类
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("pay_employee")
public class EmployeeEntity extends PaymentEnterpriseBaseEntity {

    /**薪税员工id_雇工id*/
    private String employeeId;

    /**员工姓名*/
    private String employeeName;

    /**员工工号*/
    private String employeeNo;

    /**身份类型*/
    private String identityType;

    /**身份标识*/
    private String identity;

    /**身份标识*/
    private String identityOpenId;

    /**员工手机号*/
    private String employeeMobile;

    /**员工邮箱*/
    private String employeeEmail;

    /***证件类型*/
    private String employeeCertType;

    /**证件号*/
    private String employeeCertNo;

    /**采集类型*/
    private String iotCheckType;

    /**所属部门*/
    @JsonRawValue
    private String departmentIds;

    /**权责实体*/
    @JsonRawValue
    private String accountingEntityIds;

    /**员工标签*/
    @JsonRawValue
    private String labelNames;

    /**签署回调地址*/
    private String signReturnUrl;

    /**是否生成分享二维码*/
    private Boolean createShareCode;

    /**签署链接是否携带个人信息;false：不携带，true：携带*/
    private Boolean signUrlCarryInfo;

    /**签署链接*/
    private String signUrl;

    /**分享二维码*/
    private String shareCode;

    /**薪税生成的加密二进制字符串*/
    private String iotUniqueId;

    /**其他信息*/
    @JsonRawValue
    private String profiles;

    /**服务费代扣免密签署字符串*/
    private String withholdingSignStr;

    /**
     * 薪税员工授权签署后生成的 token
     */
    private String freeSignToken;

    /**
     * Jackson copies this string into serialized output unescaped, so it must already be
     * well-formed JSON, such as an array, or the whole response document becomes invalid.
     */
    @JsonRawValue
    private String departmentList;

    /**
     * Raw JSON like departmentList, so a plain value such as admin would break output.
     */
    @JsonRawValue
    private String roleList;

    /**
     * Boxed Long, so it stays null until assigned rather than defaulting to zero.
     */
    private Long userId;
}
