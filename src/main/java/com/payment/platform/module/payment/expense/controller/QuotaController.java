/*
 * Serves expense quota endpoints under /payment/quota, covering quota CRUD and adjustment, change
 * logs, per-employee views, expense types, issue batches and an external issue notification. Quota
 * and expense-type calls go to QuotaService, and batch calls go to IssueBatchService. Most
 * handlers pass their input straight through. update first resolves the path quota id to an
 * internal id, and the batch cancel and records handlers check required body keys themselves and
 * answer with badRequest. Only adjust carries a permission check.
 */
package com.payment.platform.module.payment.expense.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.payment.expense.quota.dto.IssueBatchVO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaAdjustDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaChangeLogVO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaCreateDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaQueryDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaUpdateDTO;
import com.payment.platform.module.payment.expense.quota.dto.QuotaVO;
import com.payment.platform.module.payment.expense.quota.service.IssueBatchService;
import com.payment.platform.module.payment.expense.quota.service.QuotaService;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * 费用额度接口
 */
@RestController
@RequestMapping("/payment/quota")
@RequiredArgsConstructor
public class QuotaController {

    private static final Logger log = LoggerFactory.getLogger(QuotaController.class);
    private final QuotaService quotaService;
    private final IssueBatchService issueBatchService;

    /** 额度列表查询 */
    @GetMapping
    public Result<PageResult<QuotaVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            QuotaQueryDTO query) {
        // The PageResult is returned unchanged, with a default page size of 10.
        return Result.ok(quotaService.page(pageNo, pageSize, query));
    }

    /** 额度详情查询 */
    @GetMapping("/{quota_id}")
    public Result<QuotaVO> detail(@PathVariable(name = "quota_id") String quotaId) {
        return Result.ok(quotaService.detail(quotaId));
    }

    /** 额度创建 */
    @PostMapping
    public Result<QuotaVO> create(@Valid @RequestBody QuotaCreateDTO dto) {
        // Bean validation on the DTO runs before the service call.
        return Result.ok(quotaService.create(dto));
    }

    /** 额度修改 */
    @PutMapping("/{quota_id}")
    public Result<QuotaVO> update(@PathVariable(name = "quota_id") String quotaId,
                                  @RequestBody QuotaUpdateDTO dto) {
        // detail turns the path quota id into the internal id. Any exception it throws ends the
        // request before update runs.
        QuotaVO resolved = quotaService.detail(quotaId);
        // This replaces any id sent in the body, so the update always targets the record named in
        // the path.
        dto.setId(resolved.getId());
        return Result.ok(quotaService.update(dto));
    }

    /** 额度删除 */
    @DeleteMapping("/{quota_id}")
    public Result<Void> delete(@PathVariable(name = "quota_id") String quotaId) {
        // The path quota id goes straight to the service, and the response carries no body.
        quotaService.delete(quotaId);
        return Result.ok();
    }

    /** 额度调整 */
    @PreAuthorize("@perm.hasAny('module_payment:expense:quota:update')")
    @PostMapping("/{quota_id}/adjust")
    public Result<Void> adjust(@PathVariable(name = "quota_id") String quotaId,
                               @Valid @RequestBody QuotaAdjustDTO dto) {
        quotaService.adjust(quotaId, dto);
        return Result.ok();
    }

    /** 额度变更明细查询 */
    @GetMapping("/{quota_id}/changes")
    public Result<List<QuotaChangeLogVO>> changes(@PathVariable(name = "quota_id") String quotaId) {
        // Returns the change history of the quota in the path as a plain list, without paging.
        return Result.ok(quotaService.changes(quotaId));
    }

    /** 员工额度列表 */
    @GetMapping("/employee/{employee_id}")
    public Result<PageResult<QuotaVO>> listByEmployee(
            @PathVariable(name = "employee_id") String employeeId,
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            QuotaQueryDTO query) {
        // The path employee id replaces any employee_id given as a query parameter.
        query.setEmployeeId(employeeId);
        return Result.ok(quotaService.page(pageNo, pageSize, query));
    }

    /** 员工额度记录 */
    @GetMapping("/employee/{employee_id}/records")
    public Result<List<QuotaVO>> employeeRecords(
            @PathVariable(name = "employee_id") String employeeId) {
        // Returns all records for the employee at once, without paging.
        return Result.ok(quotaService.employeeRecords(employeeId));
    }

    // ==================== 费用类型接口 ====================

    /** 费用类型创建 */
    @PostMapping("/expense/create")
    public Result<Map<String, Object>> expenseCreate(@RequestBody Map<String, Object> body) {
        // The raw JSON body goes to the service, and its result map is returned.
        return Result.ok(quotaService.expenseCreate(body));
    }

    /** 费用类型查询 */
    @PostMapping("/expense/query")
    public Result<Map<String, Object>> expenseQuery(@RequestBody Map<String, Object> body) {
        return Result.ok(quotaService.expenseQuery(body));
    }

    /** 费用类型修改 */
    @PutMapping("/expense/{out_biz_no}")
    public Result<Map<String, Object>> expenseModify(@PathVariable(name = "out_biz_no") String outBizNo,
                                                       @RequestBody Map<String, Object> body) {
        // The path out_biz_no and the body fields go to the service, which updates that expense
        // type.
        return Result.ok(quotaService.expenseModify(outBizNo, body));
    }

    /** 费用类型删除 */
    @DeleteMapping("/expense/{out_biz_no}")
    public Result<Void> expenseDelete(@PathVariable(name = "out_biz_no") String outBizNo) {
        // The expense type with this out_biz_no is removed, and the response carries no body.
        quotaService.expenseDelete(outBizNo);
        return Result.ok();
    }

    // ==================== 发放批次接口 ====================

    /** 发放批次创建 */
    @PostMapping("/issuebatch/create")
    public Result<IssueBatchVO> issueBatchCreate(@RequestBody Map<String, Object> body) {
        // The batch is built from raw body keys that the service reads.
        return Result.ok(issueBatchService.create(body));
    }

    /** 发放批次取消 */
    @PostMapping("/issuebatch/cancel")
    public Result<Void> issueBatchCancel(@RequestBody Map<String, Object> body) {
        // The cast fails if issue_batch_id arrives as a non-string JSON value. A missing or null
        // key returns 400 before the service is called.
        String issueBatchId = (String) body.get("issue_batch_id");
        if (issueBatchId == null) {
            return Result.badRequest("issue_batch_id不能为空");
        }
        issueBatchService.cancel(issueBatchId);
        return Result.ok();
    }

    /** 发放批次列表查询 */
    @GetMapping("/issuebatch/list")
    public Result<PageResult<IssueBatchVO>> issueBatchList(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            @RequestParam(name = "institution_id", required = false) String institutionId,
            @RequestParam(name = "quota_type", required = false) String quotaType,
            @RequestParam(required = false) String status) {
        // Only filters that are present are added, so the service sees a missing key rather than a
        // null value.
        Map<String, Object> query = new LinkedHashMap<>();
        if (institutionId != null) query.put("institution_id", institutionId);
        if (quotaType != null) query.put("quota_type", quotaType);
        if (status != null) query.put("status", status);
        return Result.ok(issueBatchService.page(pageNo, pageSize, query));
    }

    /** 发放明细查询 */
    @PostMapping("/issuebatch/records")
    public Result<PageResult<QuotaVO>> issueBatchRecords(@RequestBody Map<String, Object> body) {
        // A missing or null batch_no returns 400. A non-string value fails the cast.
        String batchNo = (String) body.get("batch_no");
        if (batchNo == null) {
            return Result.badRequest("batch_no不能为空");
        }
        // Jackson gives JSON numbers as Number subclasses, and intValue truncates them, so 2.7
        // becomes 2. A key that is present but null, or holds a string, fails here.
        int pageNo = body.containsKey("page_num") ? ((Number) body.get("page_num")).intValue() : 1;
        int pageSize = body.containsKey("page_size") ? ((Number) body.get("page_size")).intValue() : 10;
        return Result.ok(issueBatchService.records(batchNo, pageNo, pageSize));
    }

    // ==================== 外部发放通知 ====================

    /**
     * 外部发放通知
     */
    @PostMapping("/outsource/notify")
    public Result<Void> outsourceNotify(@RequestBody Map<String, Object> body) {
        // The whole body goes to the service, and the reply is an empty ok.
        quotaService.outsourceNotify(body);
        return Result.ok();
    }
}
