/*
 * Exposes the code generator under /generator/gencode as REST endpoints, each one delegating to a
 * single GenService method and wrapping its return value in Result.ok. The two paging endpoints
 * take page_no and page_size, defaulting to 1 and 10. Tables are addressed by numeric id for
 * detail, update, delete, preview and batch generation, and by table name for import, single
 * generation and database sync.
 */
package com.payment.platform.module.generator.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.generator.dto.GenTableVO;
import com.payment.platform.module.generator.service.GenService;

import java.util.List;
import java.util.Map;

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
 * 代码生成
 */
@RestController
@RequestMapping("/generator/gencode")
@RequiredArgsConstructor
public class GenController {

    /**
     * The only dependency; every endpoint forwards to it.
     */
    private final GenService genService;

    /** 代码生成表列表-分页 */
    @GetMapping("/list")
    public Result<PageResult<GenTableVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize) {
        return Result.ok(genService.getTablePage(pageNo, pageSize));
    }

    /** 数据库表列表-分页 */
    @GetMapping("/db/list")
    public Result<PageResult<Map<String, Object>>> dbList(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize) {
        return Result.ok(genService.getDbTablePage(pageNo, pageSize));
    }

    /** 代码生成表详情 */
    @GetMapping("/detail/{table_id}")
    public Result<Map<String, Object>> detail(@PathVariable("table_id") Long tableId) {
        // The detail comes back as a plain map from the service, not as a GenTableVO.
        return Result.ok(genService.getTableDetail(tableId));
    }

    /** 导入表 */
    @PostMapping("/import")
    public Result<GenTableVO> importTable(@RequestBody Map<String, String> body) {
        // Accepts either table_name or tableName; table_name wins whenever the key is present,
        // even with a null value, and a body with neither key passes null on.
        String tableName = body.containsKey("table_name")
                ? body.get("table_name") : body.get("tableName");
        return Result.ok(genService.importTable(tableName));
    }

    /** 创建表结构 */
    @PostMapping("/create")
    public Result<GenTableVO> create(@RequestBody Map<String, Object> body) {
        return Result.ok(genService.createTable(body));
    }

    /** 编辑代码生成表 */
    @PutMapping("/update/{table_id}")
    public Result<GenTableVO> update(@PathVariable("table_id") Long tableId,
                                     @RequestBody Map<String, Object> body) {
        return Result.ok(genService.updateTable(tableId, body));
    }

    /** 删除代码生成表 */
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // Delete returns an empty Result because the service call gives no value.
        genService.deleteTables(ids);
        return Result.ok();
    }

    /** 预览代码 */
    @GetMapping("/preview/{id}")
    public Result<Map<String, String>> preview(@PathVariable Long id) {
        return Result.ok(genService.previewCode(id));
    }

    /** 生成代码（按表名） */
    @PostMapping("/output/{table_name}")
    public Result<List<String>> output(@PathVariable("table_name") String tableName) {
        // Generation by name returns a list of strings, the same shape batchOutput returns for a
        // list of ids.
        return Result.ok(genService.generateCodeByTableName(tableName));
    }

    /** 批量生成代码 */
    @PostMapping("/batch/output")
    public Result<List<String>> batchOutput(@RequestBody List<Long> ids) {
        return Result.ok(genService.batchGenerateCode(ids));
    }

    /** 同步数据库表结构 */
    @PostMapping("/sync_db/{table_name}")
    public Result<Void> syncDb(@PathVariable("table_name") String tableName) {
        // Like delete, sync has no result to pass back, so an empty Result is returned.
        genService.syncTableByName(tableName);
        return Result.ok();
    }

    /** 同步数据库表结构-预览 */
    @GetMapping("/sync_db/preview/{table_name}")
    public Result<Map<String, Object>> syncDbPreview(@PathVariable("table_name") String tableName) {
        // Uses the same table name path as syncDb but calls previewTableSync and returns its map.
        return Result.ok(genService.previewTableSync(tableName));
    }
}
