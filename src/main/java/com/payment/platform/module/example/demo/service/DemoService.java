package com.payment.platform.module.example.demo.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import com.payment.platform.module.example.demo.dto.DemoCreateDTO;
import com.payment.platform.module.example.demo.dto.DemoVO;
import com.payment.platform.module.example.demo.entity.DemoEntity;
import com.payment.platform.module.example.demo.mapper.DemoMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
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

    private final DemoMapper demoMapper;

    // ---- 单条查询 ----
    public DemoVO getDetail(Long id) {
        // Throws 404 through requireOne when the id matches no row, so a null is never mapped into
        // the VO.
        return BeanUtil.copyProperties(requireOne(id), DemoVO.class);
    }

    // ---- 分页查询 ----
    public PageResult<DemoVO> getPage(int pageNo, int pageSize, String name) {
        // A blank or null name adds no filter, so every row is paged; otherwise the name is
        // matched with a LIKE on both sides.
        LambdaQueryWrapper<DemoEntity> w = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(name)) {
            w.like(DemoEntity::getName, name);
        }
        // 排序
        w.orderByAsc(DemoEntity::getOrder);
        Page<DemoEntity> page = new Page<>(pageNo, pageSize);
        Page<DemoEntity> result = demoMapper.selectPage(page, w);
        // Echoes the requested pageNo and pageSize rather than the values the Page object ends up
        // with, so callers see their own input even if the mapper adjusts it.
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, DemoVO.class)).collect(Collectors.toList()));
    }

    // ---- 新增 ----
    @Transactional
    public DemoVO create(DemoCreateDTO dto) {
        // 唯一性校验
        if (demoMapper.exists(new LambdaQueryWrapper<DemoEntity>()
                .eq(DemoEntity::getName, dto.getName()))) {
            // The existence check and the insert are separate statements, so two concurrent
            // creates with the same name can both pass this check unless the table also enforces
            // uniqueness.
            throw new BusinessException(400, "创建失败，该记录已存在");
        }
        DemoEntity e = BeanUtil.copyProperties(dto, DemoEntity.class);
        demoMapper.insert(e);
        // Reads the row back after insert so the VO carries columns filled by the database or by
        // MyBatis Plus, not just the DTO fields.
        return BeanUtil.copyProperties(demoMapper.selectById(e.getId()), DemoVO.class);
    }

    // ---- 编辑 ----
    @Transactional
    public DemoVO update(Long id, DemoCreateDTO dto) {
        DemoEntity exist = requireOne(id);

        // Skips "id" so a DTO value can never retarget the update to another row; every other
        // matching property, nulls included, overwrites the loaded entity.
        BeanUtil.copyProperties(dto, exist, "id");
        demoMapper.updateById(exist);
        return BeanUtil.copyProperties(demoMapper.selectById(id), DemoVO.class);
    }

    // ---- 批量删除 ----
    @Transactional
    public void delete(List<Long> ids) {
        // Rejects an empty list before it reaches deleteBatchIds; a null list throws
        // NullPointerException here instead.
        if (ids.isEmpty()) {
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        }
        demoMapper.deleteBatchIds(ids);
    }

    // ---- 批量设置状态 ----
    public void batchStatus(Map<String, Object> body) {
        // TODO: 实现业务逻辑
        log.warn("NOT_IMPL: 批量设置状态");
    }

    // ---- 导出 ----
    public void export(Map<String, Object> body) {
        // TODO: 实现业务逻辑
        log.warn("NOT_IMPL: 导出");
    }

    // ---- 导入 ----
    public void importData(MultipartFile file) {
        // TODO: 实现业务逻辑
        log.warn("NOT_IMPL: 导入");
    }

    // ---- 下载模板 ----
    public void downloadTemplate(HttpServletResponse response) {
        // TODO: 实现业务逻辑
        log.warn("NOT_IMPL: 下载模板");
    }


    // ===== 私有校验方法 =====

    private DemoEntity requireOne(Long id) {
        // Shared by getDetail and update so both answer 404 for a missing id the same way.
        DemoEntity e = demoMapper.selectById(id);
        if (e == null) {
            throw new BusinessException(404, "记录不存在");
        }
        return e;
    }
}
