/*
 * Exposes HTTP endpoints under /system/dict for dictionary types and dictionary data, turning
 * request parameters, path variables or JSON bodies into calls on the injected DictService and
 * wrapping what it returns in Result.ok. Reads, paging, create, update, batch delete and batch
 * status changes each make one service call, with small adjustments such as copying the path id
 * into the update DTO or widening JSON ids to Long. The two export endpoints take a byte array
 * from the service and stream it through writeExcel as an xlsx download. The service reference is
 * the only state held, so no call order is required between endpoints.
 */
package com.payment.platform.module.system.dict.controller;

import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.response.Result;
import com.payment.platform.module.system.dict.dto.DictDataVO;
import com.payment.platform.module.system.dict.dto.DictTypeCreateDTO;
import com.payment.platform.module.system.dict.dto.DictTypeQueryDTO;
import com.payment.platform.module.system.dict.dto.DictTypeUpdateDTO;
import com.payment.platform.module.system.dict.dto.DictTypeVO;
import com.payment.platform.module.system.dict.service.DictService;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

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

/**
 * 字典管理控制器
 *
 * 接口路径: /system/dict
 */
@RestController
@RequestMapping("/system/dict")
@RequiredArgsConstructor
public class DictController {

    /**
     * Set once through the constructor that Lombok's RequiredArgsConstructor generates for final
     * fields.
     */
    private final DictService dictService;

    // ==================== 字典类型 ====================

    /** 获取字典类型详情 */
    @GetMapping("/type/detail/{id}")
    public Result<DictTypeVO> getTypeDetail(@PathVariable Long id) {
        return Result.ok(dictService.getTypeDetail(id));
    }

    /** 分页获取字典类型列表 */
    @GetMapping("/type/list")
    public Result<PageResult<DictTypeVO>> getTypeList(
            @RequestParam(name = "dict_name", required = false) String dictName,
            @RequestParam(name = "dict_type", required = false) String dictType,
            @RequestParam(required = false) String status,
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize) {
        // The snake_case query names (dict_name, dict_type) are copied by hand into a DTO so this
        // endpoint can reuse getTypePage; with no page params, pageNo is 1 and pageSize is 10.
        DictTypeQueryDTO query = new DictTypeQueryDTO();
        query.setDictName(dictName);
        query.setDictType(dictType);
        query.setStatus(status);
        return Result.ok(dictService.getTypePage(pageNo, pageSize, query));
    }

    /** 获取字典类型选项列表 */
    @GetMapping("/type/optionselect")
    public Result<List<DictTypeVO>> getTypeOptionSelect() {
        // Passes null rather than a query object, so the option list comes from the same service
        // method as filtered lists.
        return Result.ok(dictService.getTypeList(null));
    }

    /** 分页获取字典类型（管理页面） */
    @GetMapping("/type/page")
    public Result<PageResult<DictTypeVO>> getTypePage(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            @Valid DictTypeQueryDTO query) {
        // Here the DTO is bound from request parameters by its own property names and checked by
        // @Valid, with no snake_case renaming as in /type/list.
        return Result.ok(dictService.getTypePage(pageNo, pageSize, query));
    }

    /** 创建字典类型 */
    @PostMapping("/type/create")
    public Result<DictTypeVO> createType(@Valid @RequestBody DictTypeCreateDTO dto) {
        return Result.ok(dictService.createType(dto));
    }

    /** 更新字典类型 */
    @PutMapping("/type/update/{id}")
    public Result<DictTypeVO> updateType(@PathVariable Long id,
                                          @RequestBody DictTypeUpdateDTO dto) {
        // The path id overwrites any id sent in the body, so the URL alone decides which record is
        // updated.
        dto.setId(id);
        return Result.ok(dictService.updateType(dto));
    }

    /** 批量删除字典类型 */
    @DeleteMapping("/type/delete")
    public Result<Void> deleteTypes(@RequestBody List<Long> ids) {
        // The ids arrive as a JSON array in the body of a DELETE request.
        dictService.deleteTypes(ids);
        return Result.ok();
    }

    /** 批量修改字典类型状态 */
    @PatchMapping("/type/available/setting")
    public Result<Void> batchSetTypeStatus(@RequestBody Map<String, Object> body) {
        // In an untyped map, small JSON numbers are held as Integer, hence the Integer cast and
        // the widening below; a body of {"ids":[3,7]} yields [3L, 7L]. If the body has no "ids"
        // key, idList is null and the stream call throws NullPointerException.
        @SuppressWarnings("unchecked")
        List<Integer> idList = (List<Integer>) body.get("ids");
        List<Long> ids = idList.stream().map(Long::valueOf).toList();
        // The status must be a JSON string, or this cast throws ClassCastException.
        String status = (String) body.get("status");
        dictService.batchSetTypeStatus(ids, status);
        return Result.ok();
    }

    // ==================== 字典数据 ====================

    /** 根据字典类型获取数据 */
    @GetMapping("/data/info/{dict_type}")
    public Result<List<DictDataVO>> getDataByType(@PathVariable(name = "dict_type") String dictType) {
        // Looks up by the dictionary type code from the path, not by a numeric id.
        return Result.ok(dictService.getDataByType(dictType));
    }

    /** 获取字典数据详情 */
    @GetMapping("/data/detail/{id}")
    public Result<DictDataVO> getDataDetail(@PathVariable Long id) {
        return Result.ok(dictService.getDataDetail(id));
    }

    /** 分页获取字典数据 */
    @GetMapping("/data/list")
    public Result<PageResult<DictDataVO>> getDataPage(
            @RequestParam(name = "page_no", defaultValue = "1") int pageNo,
            @RequestParam(name = "page_size", defaultValue = "10") int pageSize,
            @RequestParam(name = "dict_type", required = false) String dictType,
            @RequestParam(name = "dict_label", required = false) String dictLabel,
            @RequestParam(required = false) String status,
            @RequestParam(name = "dict_type_id", required = false) String dictTypeId,
            @RequestParam(name = "created_time", required = false) String createdTime) {
        // Every filter, including dict_type_id and created_time, is forwarded as a raw string, so
        // any parsing or format checking is up to the service.
        return Result.ok(dictService.getDataPage(pageNo, pageSize, dictType, dictLabel, status, dictTypeId, createdTime));
    }

    /** 创建字典数据 */
    @PostMapping("/data/create")
    public Result<DictDataVO> createData(@RequestBody Map<String, Object> body) {
        // The body is an untyped map, so no bean validation runs before the service gets it.
        return Result.ok(dictService.createData(body));
    }

    /** 更新字典数据 */
    @PutMapping("/data/update/{id}")
    public Result<DictDataVO> updateData(@PathVariable Long id,
                                          @RequestBody Map<String, Object> body) {
        // The id is passed separately from the body, so the path decides the target record.
        return Result.ok(dictService.updateData(id, body));
    }

    /** 批量删除字典数据 */
    @DeleteMapping("/data/delete")
    public Result<Void> deleteData(@RequestBody List<Long> ids) {
        dictService.deleteData(ids);
        return Result.ok();
    }

    /** 批量修改字典数据状态 */
    @PatchMapping("/data/available/setting")
    public Result<Void> batchSetDataStatus(@RequestBody Map<String, Object> body) {
        // Uses the same Integer-to-Long id conversion and null behaviour as batchSetTypeStatus.
        @SuppressWarnings("unchecked")
        List<Integer> idList = (List<Integer>) body.get("ids");
        List<Long> ids = idList.stream().map(Long::valueOf).toList();
        String status = (String) body.get("status");
        dictService.batchSetDataStatus(ids, status);
        return Result.ok();
    }

    // ==================== 导出 ====================

    /** 导出字典类型 */
    @PostMapping("/type/export")
    public void exportDictType(@RequestBody(required = false) Map<String, Object> params,
                               HttpServletResponse response) throws IOException {
        // The body is optional, so params is null when the client sends none.
        writeExcel(response, "dict_type.xlsx", dictService.exportTypes(params));
    }

    /** 导出字典数据 */
    @PostMapping("/data/export")
    public void exportDictData(@RequestBody(required = false) Map<String, Object> params,
                               HttpServletResponse response) throws IOException {
        writeExcel(response, "dict_data.xlsx", dictService.exportData(params));
    }

    /**
     * Sets the content type and the attachment header before writing, because headers can no
     * longer change once the output stream has sent bytes; the filename is not quoted, and the two
     * names passed here contain no spaces.
     */
    private void writeExcel(HttpServletResponse response, String filename, byte[] bytes) throws IOException {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=" + filename);
        response.getOutputStream().write(bytes);
    }
}
