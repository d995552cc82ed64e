/*
 * Serves department listing, creation, detail, update, deletion, tree and sub-department queries
 * over HTTP under /payment/department. Each handler passes its inputs to PayDepartmentService and
 * wraps the return value in Result.ok, so the controller holds no state of its own. Query
 * parameters use snake_case names and are mapped onto camelCase DTO fields or plain arguments. The
 * handlers catch no exceptions, so any exception the service throws propagates out of the
 * controller unchanged.
 */
package com.payment.platform.module.payment.department.controller;

import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.department.dto.DepartmentTreeNode;
import com.payment.platform.module.payment.department.dto.PayDepartmentCreateDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentQueryDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentUpdateDTO;
import com.payment.platform.module.payment.department.dto.PayDepartmentVO;
import com.payment.platform.module.payment.department.service.PayDepartmentService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 部门管理控制器
 */
@RestController
@RequestMapping("/payment/department")
@RequiredArgsConstructor
public class PayDepartmentController {

    /**
     * Set once through the constructor that Lombok's RequiredArgsConstructor generates for final
     * fields, and shared by every handler.
     */
    private final PayDepartmentService departmentService;

    /**
     * Paging falls back to page 1 with 20 rows when page_no or page_size is absent; each filter is
     * optional and stays null when omitted. The status filter has no explicit name, so Spring
     * binds it by the Java parameter name "status".
     */
    @GetMapping
    public Result<?> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "department_name", required = false) String departmentName,
            @RequestParam(name = "department_code", required = false) String departmentCode,
            @RequestParam(name = "parent_department_id", required = false) String parentDepartmentId,
            @RequestParam(required = false) String status) {
        // The query object is built from request parameters one field at a time, so a new filter
        // must be added both as a parameter and as a setter call here.
        PayDepartmentQueryDTO query = new PayDepartmentQueryDTO();
        query.setEnterpriseId(enterpriseId);
        query.setDepartmentName(departmentName);
        query.setDepartmentCode(departmentCode);
        query.setParentDepartmentId(parentDepartmentId);
        query.setStatus(status);
        return Result.ok(departmentService.getPage(pageNo, pageSize, query));
    }

    @PostMapping
    public Result<?> create(@Valid @RequestBody PayDepartmentCreateDTO dto) {
        return Result.ok(departmentService.create(dto));
    }

    /**
     * enterprise_id is a required parameter, so a request without it is rejected by Spring before
     * the method runs; the lookup itself is made by the numeric path id alone.
     */
    @GetMapping("/{department_id}")
    public Result<?> detail(@PathVariable("department_id") Long id,
                             @RequestParam(name = "enterprise_id") String enterpriseId) {
        return Result.ok(departmentService.getDetail(id));
    }

    @PutMapping("/{department_id}")
    public Result<?> update(@PathVariable("department_id") Long id,
                             @RequestParam(name = "enterprise_id") String enterpriseId,
                             @RequestBody PayDepartmentUpdateDTO dto) {
        // The path id overwrites any id in the body, so the URL alone decides which record is
        // updated.
        dto.setId(id);
        return Result.ok(departmentService.update(dto));
    }

    /**
     * Answers with an empty Result once the service call returns without throwing.
     */
    @DeleteMapping("/{department_id}")
    public Result<Void> delete(@PathVariable("department_id") Long id,
                                @RequestParam(name = "enterprise_id") String enterpriseId) {
        departmentService.delete(id);
        return Result.ok();
    }

    /**
     * Builds the nested department tree for one enterprise; enterprise_id is mandatory here.
     */
    @GetMapping("/tree/list")
    public Result<?> tree(@RequestParam(name = "enterprise_id") String enterpriseId) {
        List<DepartmentTreeNode> tree = departmentService.buildTree(enterpriseId);
        return Result.ok(tree);
    }

    /**
     * Unlike the other {department_id} routes, the id is bound as a String, not a Long, and is
     * passed to the service together with the enterprise ID.
     */
    @GetMapping("/{department_id}/sub")
    public Result<?> sub(@PathVariable("department_id") String departmentId,
                          @RequestParam(name = "enterprise_id") String enterpriseId) {
        List<PayDepartmentVO> subDepts = departmentService.getSubDepartments(departmentId, enterpriseId);
        return Result.ok(subDepts);
    }
}
