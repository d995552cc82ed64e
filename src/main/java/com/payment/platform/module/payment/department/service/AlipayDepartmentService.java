/*
 * Calls Alipay's enterprise department create, modify and delete APIs. Each method fills a biz
 * model, attaches it to an SDK request, gets a client for the enterprise from AlipayClientFactory
 * and executes the request. A non-success response and an AlipayApiException both become a
 * BusinessException with code 400, whose message carries the response sub code when present, else
 * its msg. Only creation returns a value, the department ID Alipay assigns.
 */
package com.payment.platform.module.payment.department.service;

import com.alipay.api.AlipayApiException;
import com.alipay.api.domain.AlipayCommerceEcDepartmentCreateModel;
import com.alipay.api.domain.AlipayCommerceEcDepartmentDeleteModel;
import com.alipay.api.domain.AlipayCommerceEcDepartmentInfoModifyModel;
import com.alipay.api.request.AlipayCommerceEcDepartmentCreateRequest;
import com.alipay.api.request.AlipayCommerceEcDepartmentDeleteRequest;
import com.alipay.api.request.AlipayCommerceEcDepartmentInfoModifyRequest;
import com.alipay.api.response.AlipayCommerceEcDepartmentCreateResponse;
import com.alipay.api.response.AlipayCommerceEcDepartmentDeleteResponse;
import com.alipay.api.response.AlipayCommerceEcDepartmentInfoModifyResponse;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.core.alipay.AlipayClientFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * 支付宝部门API服务
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlipayDepartmentService {

    /**
     * Supplies the Alipay client per enterprise ID; every call fetches its client with the same
     * enterprise ID it puts into the model.
     */
    private final AlipayClientFactory alipayClientFactory;

    /**
     * 创建支付宝部门
     * 调用 alipay.commerce.ec.department.create 接口
     */
    public String createAlipayDepartment(String enterpriseId, String departmentName,
                                          String departmentCode, String parentDepartmentId) {
        // The BusinessException thrown for a failed response is not an AlipayApiException, so the
        // catch below does not wrap it a second time.
        try {
            AlipayCommerceEcDepartmentCreateModel model = new AlipayCommerceEcDepartmentCreateModel();
            model.setEnterpriseId(enterpriseId);
            model.setDepartmentName(departmentName);
            // A null or empty code is left off the model, so the request carries no code field at
            // all rather than a blank one.
            if (departmentCode != null && !departmentCode.isEmpty()) {
                model.setDepartmentCode(departmentCode);
            }
            if (parentDepartmentId != null && !parentDepartmentId.isEmpty()) {
                model.setParentDepartmentId(parentDepartmentId);
            }

            AlipayCommerceEcDepartmentCreateRequest request = new AlipayCommerceEcDepartmentCreateRequest();
            request.setBizModel(model);

            AlipayCommerceEcDepartmentCreateResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);
            // The SDK decides success from the response; only then is the new department ID
            // returned.
            if (response.isSuccess()) {
                return response.getDepartmentId();
            }
            // The sub code is preferred for the message; for example, with a null sub code the
            // text becomes the prefix plus response.getMsg().
            throw new BusinessException(400, "创建部门失败: " +
                    (response.getSubCode() != null ? response.getSubCode() : response.getMsg()));
        } catch (AlipayApiException e) {
            // Covers SDK-level failures such as transport or signing errors, reported with the
            // same 400 code as API rejections.
            throw new BusinessException(400, "创建部门失败: " + e.getMessage());
        }
    }

    /**
     * 更新支付宝部门
     * 调用 alipay.commerce.ec.department.info.modify 接口
     */
    public void updateAlipayDepartment(String enterpriseId, String departmentId,
                                        String departmentName, String departmentCode, String parentDepartmentId) {
        try {
            AlipayCommerceEcDepartmentInfoModifyModel model = new AlipayCommerceEcDepartmentInfoModifyModel();
            model.setEnterpriseId(enterpriseId);
            model.setDepartmentId(departmentId);
            // The name is skipped when null or empty, but the code and parent ID below are sent
            // whenever they are non-null, so an empty string for either is passed through to
            // Alipay.
            if (departmentName != null && !departmentName.isEmpty()) {
                model.setDepartmentName(departmentName);
            }
            if (departmentCode != null) {
                model.setDepartmentCode(departmentCode);
            }
            if (parentDepartmentId != null) {
                model.setParentDepartmentId(parentDepartmentId);
            }

            AlipayCommerceEcDepartmentInfoModifyRequest request = new AlipayCommerceEcDepartmentInfoModifyRequest();
            request.setBizModel(model);

            AlipayCommerceEcDepartmentInfoModifyResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);
            // Success produces no return value; only failure is signalled, by the exception.
            if (!response.isSuccess()) {
                throw new BusinessException(400, "更新部门失败: " +
                        (response.getSubCode() != null ? response.getSubCode() : response.getMsg()));
            }
        } catch (AlipayApiException e) {
            throw new BusinessException(400, "更新部门失败: " + e.getMessage());
        }
    }

    /**
     * 删除支付宝部门
     * 调用 alipay.commerce.ec.department.delete 接口
     */
    public void deleteAlipayDepartment(String enterpriseId, String departmentId) {
        try {
            AlipayCommerceEcDepartmentDeleteModel model = new AlipayCommerceEcDepartmentDeleteModel();
            model.setEnterpriseId(enterpriseId);
            // Deletion is identified only by enterprise and Alipay department ID; no other fields
            // are sent.
            model.setDepartmentId(departmentId);

            AlipayCommerceEcDepartmentDeleteRequest request = new AlipayCommerceEcDepartmentDeleteRequest();
            request.setBizModel(model);

            AlipayCommerceEcDepartmentDeleteResponse response =
                    alipayClientFactory.getClient(enterpriseId).execute(request);
            if (!response.isSuccess()) {
                throw new BusinessException(400, "删除部门失败: " +
                        (response.getSubCode() != null ? response.getSubCode() : response.getMsg()));
            }
        } catch (AlipayApiException e) {
            // Uses the same 400 code and message pattern as create and update so callers can
            // handle all three alike.
            throw new BusinessException(400, "删除部门失败: " + e.getMessage());
        }
    }
}
