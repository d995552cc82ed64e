/*
 * Exposes expense institution operations under /payment/institution, and each handler passes its
 * input straight to InstitutionService. Each result is wrapped in Result.ok, and list reshapes the
 * PageResult into a map of total and list. Scope and issue-rule endpoints take and return loose
 * maps whose keys the service defines. Only delete carries a permission check.
 */
package com.payment.platform.module.payment.expense.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionCreateDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionQueryDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionUpdateDTO;
import com.payment.platform.module.payment.expense.institution.dto.InstitutionVO;
import com.payment.platform.module.payment.expense.institution.service.InstitutionService;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.security.access.prepost.PreAuthorize;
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
 * 费用机构接口
 */
@RestController
@RequestMapping("/payment/institution")
@RequiredArgsConstructor
public class InstitutionController {

    private final InstitutionService institutionService;

    /** 实体-机构列表查询 */
    @GetMapping
    public Result<Map<String, Object>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            InstitutionQueryDTO query) {
        // The query DTO is bound from the request parameters. Map.of throws NullPointerException
        // if the total or items is null, and the page number and size are not echoed back.
        PageResult<InstitutionVO> pr = institutionService.page(pageNo, pageSize, query);
        return Result.ok(Map.of("total", pr.getTotal(), "list", pr.getItems()));
    }

    /** 实体-机构详情查询 */
    @GetMapping("/{institution_id}")
    public Result<InstitutionVO> detail(
            @PathVariable(name = "institution_id") String institutionId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId) {
        // Without the enterprise_id parameter, the service receives null.
        return Result.ok(institutionService.detail(institutionId, enterpriseId));
    }

    /** 实体-机构创建 */
    @PostMapping
    public Result<InstitutionVO> create(@Valid @RequestBody InstitutionCreateDTO dto) {
        // Bean validation runs on the body before the service is called, and a failure never
        // reaches create.
        return Result.ok(institutionService.create(dto));
    }

    /** 实体-机构修改 */
    @PostMapping("/modify")
    public Result<InstitutionVO> modify(@Valid @RequestBody InstitutionUpdateDTO dto) {
        // The institution to change is identified inside the body, not in the path.
        return Result.ok(institutionService.update(dto));
    }

    /** 实体-机构删除 */
    @PreAuthorize("@perm.hasAny('module_payment:expense:institution:delete')")
    @DeleteMapping
    public Result<Void> delete(@RequestBody Map<String, Object> body) {
        institutionService.delete(body);
        return Result.ok();
    }

    /** 实体-机构范围查询 */
    @GetMapping("/{institution_id}/scope")
    public Result<?> listScope(
            @PathVariable(name = "institution_id") String institutionId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "owner_type", required = false) String ownerType,
            @RequestParam(name = "page_num", defaultValue = "1") int pageNum,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize) {
        // Unlike list, this endpoint uses page_num for the page number. Both page values default
        // to 1 and 20.
        return Result.ok(institutionService.listScope(institutionId, enterpriseId, ownerType, pageNum, pageSize));
    }

    /** 实体-机构范围配置 */
    @PostMapping("/{institution_id}/scope")
    public Result<?> scope(
            @PathVariable(name = "institution_id") String institutionId,
            @RequestBody Map<String, Object> body) {
        // The path id and the raw body go to modifyScope, and its result is returned as is.
        return Result.ok(institutionService.modifyScope(institutionId, body));
    }

    /** 实体-机构发放规则配置 */
    @PostMapping("/{institution_id}/issuerule")
    public Result<?> createIssueRule(
            @PathVariable(name = "institution_id") String institutionId,
            @RequestBody Map<String, Object> body) {
        // The issue rule is created under the institution in the path, from the raw body fields.
        return Result.ok(institutionService.createIssueRule(institutionId, body));
    }

    /** 实体-机构发放规则删除 */
    @DeleteMapping("/{institution_id}/issuerule")
    public Result<?> deleteIssueRule(
            @PathVariable(name = "institution_id") String institutionId,
            @RequestBody Map<String, Object> body) {
        // DELETE carries a JSON body here, and the service reads from it which rules to remove.
        return Result.ok(institutionService.deleteIssueRule(institutionId, body));
    }

    /** 实体-机构发放规则修改 */
    @PutMapping("/{institution_id}/issuerule/{issue_rule_id}")
    public Result<?> updateIssueRule(
            @PathVariable(name = "institution_id") String institutionId,
            @PathVariable(name = "issue_rule_id") String issueRuleId,
            @RequestBody Map<String, Object> body) {
        // Both path ids and the body go to the service, which applies the changes to that rule.
        return Result.ok(institutionService.updateIssueRule(institutionId, issueRuleId, body));
    }
}
