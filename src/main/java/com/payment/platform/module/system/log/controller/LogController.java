/*
 * Maps /system/log requests for operation-log paging, single-entry detail, batch deletion and
 * spreadsheet export onto OperationLogService. list and detail wrap the service result in
 * Result.ok. Export bypasses Result and streams the raw bytes the service builds as an .xlsx
 * download.
 */
package com.payment.platform.module.system.log.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.log.dto.OperationLogQueryDTO;
import com.payment.platform.module.system.log.dto.OperationLogVO;
import com.payment.platform.module.system.log.service.OperationLogService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/system/log")
@RequiredArgsConstructor
public class LogController {

    private final OperationLogService operationLogService;

    @GetMapping("/list")
    public Result<PageResult<OperationLogVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            OperationLogQueryDTO query) {
        return Result.ok(operationLogService.getPage(pageNo, pageSize, query));
    }

    @GetMapping("/detail/{id}")
    public Result<OperationLogVO> detail(@PathVariable Long id) {
        return Result.ok(operationLogService.getDetail(id));
    }

    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        operationLogService.delete(ids);
        return Result.ok();
    }

    @PostMapping("/export")
    public void exportLog(OperationLogQueryDTO query, HttpServletResponse response) throws IOException {
        byte[] bytes = operationLogService.export(query);
        // The content type and attachment header must be set before the body is written. Writing
        // the bytes can commit the response, and header changes made after that would be ignored.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=operation_log.xlsx");
        response.getOutputStream().write(bytes);
    }
}
