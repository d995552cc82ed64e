/*
 * Exposes HTTP endpoints under /payment/rule and hands every request straight to RuleService,
 * wrapping each service result in Result.ok. The first group manages rules by rule_id using typed
 * DTOs that are bean-validated on create and update. The expense group passes raw maps keyed by
 * out_biz_no through without validation. The controller keeps no state besides the injected
 * service.
 */
package com.payment.platform.module.payment.expense.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.expense.rule.dto.RuleCreateDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleQueryDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleUpdateDTO;
import com.payment.platform.module.payment.expense.rule.dto.RuleVO;
import com.payment.platform.module.payment.expense.rule.service.RuleService;

import jakarta.validation.Valid;

import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/payment/rule")
public class RuleController {

    /**
     * Set once through the constructor and used by every handler.
     */
    private final RuleService ruleService;

    public RuleController(final RuleService ruleService) {
        this.ruleService = ruleService;
    }

    // ==================== CRUD ====================

    @GetMapping
    public Result<Map<String, Object>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(name = "institution_id", required = false) String institutionId,
            @RequestParam(name = "enterprise_id", required = false) String enterpriseId,
            @RequestParam(name = "name", required = false) String name) {
        // Filters missing from the query string stay null on the DTO, so getPage decides how null
        // is handled. Paging falls back to page 1 with 20 rows when page_no or page_size is
        // absent.
        RuleQueryDTO query = new RuleQueryDTO();
        query.setInstitutionId(institutionId);
        query.setEnterpriseId(enterpriseId);
        query.setName(name);

        PageResult<RuleVO> pr = ruleService.getPage(pageNo, pageSize, query);
        // Map.of rejects null values, so getPage must return a non-null total and item list or
        // this line throws NullPointerException. The response carries only total and list, without
        // the page number or size.
        return Result.ok(Map.of("total", pr.getTotal(), "list", pr.getItems()));
    }

    @GetMapping("/{rule_id}")
    public Result<RuleVO> detail(@PathVariable("rule_id") String ruleId) {
        return Result.ok(ruleService.getDetail(ruleId));
    }

    @PostMapping
    public Result<RuleVO> create(@Valid @RequestBody final RuleCreateDTO dto) {
        return Result.ok(ruleService.create(dto));
    }

    @PutMapping("/{rule_id}")
    public Result<RuleVO> update(
            @PathVariable("rule_id") String ruleId,
            @Valid @RequestBody final RuleUpdateDTO dto) {
        return Result.ok(ruleService.update(ruleId, dto));
    }

    @DeleteMapping("/{rule_id}")
    public Result<Void> delete(@PathVariable("rule_id") String ruleId) {
        // delete returns nothing, so success is reported as an empty Result.
        ruleService.delete(ruleId);
        return Result.ok();
    }

    // ==================== RESTful 风格接口 ====================

    @PostMapping("/expense/create")
    public Result<Map<String, Object>> createExpense(@RequestBody Map<String, Object> dto) {
        // Without @Valid, the map body reaches createExpense unchecked, and the map the service
        // returns goes back as is.
        return Result.ok(ruleService.createExpense(dto));
    }

    @PutMapping("/expense/{out_biz_no}")
    public Result<Map<String, Object>> modifyExpense(@PathVariable("out_biz_no") String outBizNo,
                                                     @RequestBody Map<String, Object> dto) {
        return Result.ok(ruleService.modifyExpense(outBizNo, dto));
    }

    @DeleteMapping("/expense/{out_biz_no}")
    public Result<Map<String, Object>> deleteExpense(@PathVariable("out_biz_no") String outBizNo,
                                                     @RequestBody Map<String, Object> dto) {
        return Result.ok(ruleService.deleteExpense(outBizNo, dto));
    }

}
