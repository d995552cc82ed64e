/*
 * Serves the demo records: single and paged reads, create, edit, batch delete, batch status
 * change, and spreadsheet export and import, all through DemoMapper. Values move between
 * DemoCreateDTO, DemoEntity and DemoVO by BeanUtil property copying. Every lookup by id goes
 * through requireOne, so detail, update and batchStatus raise a 404 BusinessException instead of
 * working on a null row. Writing methods are marked @Transactional, so the rows one call writes
 * run in one transaction. Export and import exchange bytes with ExcelUtil, pairing row keys with
 * Chinese column titles.
 */
package com.payment.platform.module.example.demo.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.common.utils.ExcelUtil;
import com.payment.platform.module.example.demo.dto.DemoCreateDTO;
import com.payment.platform.module.example.demo.dto.DemoVO;
import com.payment.platform.module.example.demo.entity.DemoEntity;
import com.payment.platform.module.example.demo.mapper.DemoMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Demo Service
 */
@Service
@RequiredArgsConstructor
public class DemoService {

    private static final Logger log = LoggerFactory.getLogger(DemoService.class);

    /**
     * Sole data access for this service; every read and write uses the BaseMapper methods of this
     * mapper.
     */
    private final DemoMapper demoMapper;

    // ---- 单条查询 ----
    public DemoVO getDetail(Long id) {
        // requireOne throws before the copy, so callers never get a null VO.
        return BeanUtil.copyProperties(requireOne(id), DemoVO.class);
    }

    // ---- 分页查询 ----
    public PageResult<DemoVO> getPage(int pageNo, int pageSize, String name) {
        // A null or blank name adds no filter, so every row is paged; otherwise the name is
        // matched with LIKE, e.g. "ab" matches "xaby".
        LambdaQueryWrapper<DemoEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(name)) {
            w.like(DemoEntity::getName, name);
        }
        // 排序
        w.orderByAsc(DemoEntity::getOrder);
        // Page numbers are 1-based, so pageNo 2 with pageSize 10 covers rows 11 to 20 of the
        // ascending order.
        Page<DemoEntity> page = new Page<>(pageNo, pageSize);
        Page<DemoEntity> result = demoMapper.selectPage(page, w);
        // The reply echoes the requested pageNo and pageSize; only the total and records come from
        // the query result.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, DemoVO.class)).collect(Collectors.toList()));
    }

    // ---- 新增 ----
    @Transactional
    public DemoVO create(DemoCreateDTO dto) {
        // 唯一性校验
        if (demoMapper.exists(new LambdaQueryWrapper<DemoEntity>()
                .eq(DemoEntity::getName, dto.getName()))) {
            // Names are unique: a row with the same exact name rejects the create with 400 before
            // anything is inserted.
            throw new BusinessException(400, "创建失败，该记录已存在");
        }
        // Copies DTO properties with matching names; insert then fills e's id, which the re-read
        // below uses to return the row as stored.
        DemoEntity e = BeanUtil.copyProperties(dto, DemoEntity.class);
        demoMapper.insert(e);
        return BeanUtil.copyProperties(demoMapper.selectById(e.getId()), DemoVO.class);
    }

    // ---- 编辑 ----
    @Transactional
    public DemoVO update(Long id, DemoCreateDTO dto) {
        DemoEntity exist = requireOne(id);

        // Copies the DTO onto the loaded row while ignoring id, so the body cannot replace the
        // path id.
        BeanUtil.copyProperties(dto, exist, "id");
        demoMapper.updateById(exist);
        return BeanUtil.copyProperties(demoMapper.selectById(id), DemoVO.class);
    }

    // ---- 批量删除 ----
    @Transactional
    public void delete(List<Long> ids) {
        // An empty list is rejected with 400 before any SQL is issued.
        if (ids.isEmpty()) {
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        }
        demoMapper.deleteBatchIds(ids);
    }

    // ---- 批量设置状态 ----
    @Transactional
    public void batchStatus(Map<String, Object> body) {
        // ids count only when the body holds a List under "ids"; any other type or a missing key
        // counts as empty. status goes through toString, so a numeric 1 becomes "1".
        List<?> ids = body.get("ids") instanceof List<?> l ? l : List.of();
        String status = body.get("status") != null ? body.get("status").toString() : null;
        if (ids.isEmpty() || StrUtil.isBlank(status)) {
            throw new BusinessException(400, "设置失败，对象与状态不能为空");
        }
        // Each id is parsed from its string form, so 5 and "5" both give 5L; ids run in list order
        // and the first missing one raises 404.
        for (Object id : ids) {
            DemoEntity e = requireOne(Long.valueOf(id.toString()));
            e.setStatus(status);
            demoMapper.updateById(e);
        }
    }

    // ---- 导出 ----
    public byte[] export(Map<String, Object> body) {
        LambdaQueryWrapper<DemoEntity> w = new LambdaQueryWrapper<>();
        // Both filters are optional and are skipped when the body is null or the value is blank;
        // name uses LIKE, status an exact match.
        if (body != null && body.get("name") != null && StrUtil.isNotBlank(body.get("name").toString())) {
            w.like(DemoEntity::getName, body.get("name").toString());
        }
        if (body != null && body.get("status") != null && StrUtil.isNotBlank(body.get("status").toString())) {
            w.eq(DemoEntity::getStatus, body.get("status").toString());
        }
        w.orderByAsc(DemoEntity::getOrder);
        List<DemoEntity> list = demoMapper.selectList(w);
        if (list.isEmpty()) throw new BusinessException(400, "没有数据可导出");

        // The keys given here are the same keys each row map below is filled with.
        Map<String, String> mapping = ExcelUtil.buildMapping(
                "id", "编号", "name", "名称", "order", "排序", "status", "状态",
                "description", "描述", "created_time", "创建时间", "updated_time", "更新时间");
        List<Map<String, Object>> data = new ArrayList<>();
        for (DemoEntity e : list) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", e.getId());
            row.put("name", e.getName());
            // Null order, description and timestamps are put as empty strings rather than null.
            row.put("order", e.getOrder() != null ? e.getOrder() : "");
            // Status "0" is written as 正常; any other value, null included, as 停用.
            row.put("status", "0".equals(e.getStatus()) ? "正常" : "停用");
            row.put("description", e.getDescription() != null ? e.getDescription() : "");
            row.put("created_time", e.getCreatedTime() != null ? e.getCreatedTime().toString() : "");
            row.put("updated_time", e.getUpdatedTime() != null ? e.getUpdatedTime().toString() : "");
            data.add(row);
        }
        return ExcelUtil.exportToExcel(data, mapping);
    }

    // ---- 导入 ----
    @Transactional
    public void importData(MultipartFile file) {
        if (file == null || file.isEmpty()) throw new BusinessException(400, "上传文件不能为空");
        List<Map<String, Object>> rows;
        try {
            rows = ExcelUtil.importFromExcel(file.getBytes(),
                    ExcelUtil.buildMapping("name", "名称", "order", "排序", "status", "状态", "description", "描述"));
        } catch (Exception e) {
            // Any failure reading or parsing the upload becomes a 400 carrying the underlying
            // message.
            throw new BusinessException(400, "导入失败: " + e.getMessage());
        }
        for (Map<String, Object> row : rows) {
            // Rows with a blank name are skipped; the first name already stored aborts the import
            // with 400.
            String name = StrUtil.trim((String) row.get("name"));
            if (StrUtil.isBlank(name)) continue;
            if (demoMapper.exists(new LambdaQueryWrapper<DemoEntity>().eq(DemoEntity::getName, name))) {
                throw new BusinessException(400, "导入失败，名称已存在: " + name);
            }
            DemoEntity e = new DemoEntity();
            e.setUuid(UUID.randomUUID().toString());
            e.setName(name);
            String order = StrUtil.trim((String) row.get("order"));
            // Order is parsed as a double and truncated, so "3.0" gives 3 and "2.7" gives 2; a
            // blank cell stores null.
            e.setOrder(StrUtil.isNotBlank(order) ? (int) Double.parseDouble(order) : null);
            // Only the exact text 停用 stores "1"; anything else, blank included, stores "0", the
            // reverse of the export mapping.
            e.setStatus("停用".equals(StrUtil.trim((String) row.get("status"))) ? "1" : "0");
            e.setDescription(StrUtil.trim((String) row.get("description")));
            demoMapper.insert(e);
        }
    }

    // ---- 下载模板 ----
    public byte[] downloadTemplate() {
        // The header titles match the import mapping titles, so a filled template can go back
        // through importData; 状态 is given the two texts 正常 and 停用 that import recognises.
        return ExcelUtil.getExcelTemplate(List.of("名称", "排序", "状态", "描述"),
                List.of("状态"), List.of(Map.of("状态", List.of("正常", "停用"))));
    }


    // ===== 私有校验方法 =====

    private DemoEntity requireOne(Long id) {
        // Shared by every id-based method; a missing row is always reported as 404 rather than
        // returned as null.
        DemoEntity e = demoMapper.selectById(id);
        if (e == null) {
            throw new BusinessException(404, "记录不存在");
        }
        return e;
    }
}
