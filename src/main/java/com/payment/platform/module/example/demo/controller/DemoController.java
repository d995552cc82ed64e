/*
 * Exposes the Demo module under /example/demo and hands each operation straight to DemoService.
 * JSON endpoints wrap the service result, or nothing, in Result.ok, while export and template
 * download write raw xlsx bytes to the response.
 */
package com.payment.platform.module.example.demo.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.example.demo.dto.DemoCreateDTO;
import com.payment.platform.module.example.demo.dto.DemoVO;
import com.payment.platform.module.example.demo.service.DemoService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 示例模块 Demo 的 REST 控制器
 * <p>定义列表、详情、创建、修改、删除、导入导出等接口，以 Result 作为统一的接口返回结构。</p>
 */
@RestController
@RequestMapping("/example/demo")
public class DemoController {

    /**
     * The only collaborator; each endpoint makes exactly one call on it.
     */
    private final DemoService demoService;

    public DemoController(DemoService demoService) {
        this.demoService = demoService;
    }

    /**
     * 列表分页查询
     */
    @GetMapping("/list")
    public Result<PageResult<DemoVO>> list(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "20") int pageSize,
            @RequestParam(required = false) String name) {
        // When omitted, page_no defaults to 1 and page_size to 20, and name arrives as null for
        // the service to handle.
        return Result.ok(demoService.getPage(pageNo, pageSize, name));
    }

    /**
     * 获取详情
     */
    @GetMapping("/detail/{id}")
    public Result<DemoVO> detail(@PathVariable Long id) {
        return Result.ok(demoService.getDetail(id));
    }

    /**
     * 创建
     */
    @PostMapping("/create")
    public Result<DemoVO> create(@Valid @RequestBody DemoCreateDTO dto) {
        // @Valid runs bean validation on the DTO before this line, so invalid input never reaches
        // the service.
        return Result.ok(demoService.create(dto));
    }

    /**
     * 更新
     */
    @PutMapping("/update/{id}")
    public Result<DemoVO> update(@PathVariable Long id, @Valid @RequestBody DemoCreateDTO dto) {
        // Update reuses the create DTO and its validation rules, with the target id taken from the
        // path.
        return Result.ok(demoService.update(id, dto));
    }

    /**
     * 批量删除
     */
    @DeleteMapping("/delete")
    public Result<Void> delete(@RequestBody List<Long> ids) {
        // The body is a JSON array of ids, for example [1,2,3].
        demoService.delete(ids);
        return Result.ok();
    }

    /**
     * 批量修改状态
     */
    @PatchMapping("/available/setting")
    public Result<Void> batchStatus(@RequestBody Map<String, Object> body) {
        // The raw body map is passed through unchanged, and its keys are interpreted by the
        // service.
        demoService.batchStatus(body);
        return Result.ok();
    }

    /**
     * 数据导出
     */
    @PostMapping("/export")
    public void export(@RequestBody Map<String, Object> body, HttpServletResponse response) throws IOException {
        // The service returns the complete file as bytes, which writeXlsx then writes as an
        // attachment.
        writeXlsx(response, demoService.export(body), "demo_export.xlsx");
    }

    /**
     * 数据导入
     */
    @PostMapping("/import")
    public Result<Void> importData(@RequestParam("file") MultipartFile file) {
        // The multipart part must be named "file" or the request fails parameter binding.
        demoService.importData(file);
        return Result.ok();
    }

    /**
     * 下载导入模板
     */
    @PostMapping("/download/template")
    public void downloadTemplate(HttpServletResponse response) throws IOException {
        writeXlsx(response, demoService.downloadTemplate(), "demo_import_template.xlsx");
    }

    /**
     * Sets the xlsx content type and an attachment disposition with the given file name, then
     * writes the entire byte array in one call.
     */
    private void writeXlsx(HttpServletResponse response, byte[] bytes, String fileName) throws IOException {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.getOutputStream().write(bytes);
    }
}
