package ${package}.service;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.payment.platform.common.exception.BusinessException;
import com.payment.platform.common.response.PageResult;
import ${package}.dto.${ClassName}CreateDTO;
import ${package}.dto.${ClassName}VO;
import ${package}.entity.${ClassName}Entity;
import ${package}.mapper.${ClassName}Mapper;

${imports}import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ${functionName} Service
 */
@Service
@RequiredArgsConstructor
public class ${ClassName}Service {

    private final ${ClassName}Mapper ${className}Mapper;

    // ---- 单条查询 ----
    public ${ClassName}VO getDetail(${pkType} id) {
        return BeanUtil.copyProperties(requireOne(id), ${ClassName}VO.class);
    }

    // ---- 分页查询 ----
    public PageResult<${ClassName}VO> getPage(int pageNo, int pageSize${queryParams}) {
        LambdaQueryWrapper<${ClassName}Entity> w = new LambdaQueryWrapper<>();
${queryConditions}        w.orderByDesc(${ClassName}Entity::get${PkField});
        Page<${ClassName}Entity> result = ${className}Mapper.selectPage(new Page<>(pageNo, pageSize), w);
        return PageResult.of(pageNo, pageSize, result.getTotal(),
                result.getRecords().stream().map(e -> BeanUtil.copyProperties(e, ${ClassName}VO.class)).collect(Collectors.toList()));
    }

    // ---- 新增 ----
    @Transactional
    public ${ClassName}VO create(${ClassName}CreateDTO dto) {
        ${ClassName}Entity e = BeanUtil.copyProperties(dto, ${ClassName}Entity.class);
        ${className}Mapper.insert(e);
        return BeanUtil.copyProperties(${className}Mapper.selectById(e.get${PkField}()), ${ClassName}VO.class);
    }

    // ---- 编辑 ----
    @Transactional
    public ${ClassName}VO update(${pkType} id, ${ClassName}CreateDTO dto) {
        ${ClassName}Entity exist = requireOne(id);
        BeanUtil.copyProperties(dto, exist, "${pkField}");
        ${className}Mapper.updateById(exist);
        return BeanUtil.copyProperties(${className}Mapper.selectById(id), ${ClassName}VO.class);
    }

    // ---- 批量删除 ----
    @Transactional
    public void delete(List<${pkType}> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException(400, "删除失败，删除对象不能为空");
        }
        ${className}Mapper.deleteBatchIds(ids);
    }

    private ${ClassName}Entity requireOne(${pkType} id) {
        ${ClassName}Entity e = ${className}Mapper.selectById(id);
        if (e == null) {
            throw new BusinessException(404, "记录不存在");
        }
        return e;
    }
}
